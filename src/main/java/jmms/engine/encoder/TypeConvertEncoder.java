/*
 * Field encoder that converts each plain value to the class fixed at construction, ignoring the
 * entity, the field and the mapping. It mirrors TypeConvertDecoder.
 */
package jmms.engine.encoder;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.supports.FieldEncoder;

import leap.lang.convert.Converts;
import leap.orm.mapping.FieldMapping;

public class TypeConvertEncoder implements FieldEncoder {

    protected final Class<?> typeConvertTo;

    public TypeConvertEncoder(Class<?> typeConvertTo) {
        this.typeConvertTo = typeConvertTo;
    }

    @Override
    public Object encode(MetaEntity entity, MetaField field, FieldMapping fm, Object plain) {
        // Null and unconvertible values are handled however Converts handles them; nothing is
        // checked here.
        return Converts.convert(plain, typeConvertTo);
    }
}
