/*
 * Field decoder that converts each stored value to the class fixed at construction, ignoring the
 * entity, the field and the mapping. It mirrors TypeConvertEncoder.
 */
package jmms.engine.encoder;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.supports.FieldDecoder;

import leap.lang.convert.Converts;
import leap.orm.mapping.FieldMapping;

public class TypeConvertDecoder implements FieldDecoder {

    protected final Class<?> typeConvertTo;

    public TypeConvertDecoder(Class<?> typeConvertTo) {
        this.typeConvertTo = typeConvertTo;
    }

    @Override
    public Object decode(MetaEntity entity, MetaField field, FieldMapping fm, Object encoded) {
        // Conversion is left entirely to Converts, so an unconvertible value fails however
        // Converts fails.
        return Converts.convert(encoded, typeConvertTo);
    }
}
