package jmms.core.supports;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;

import leap.orm.mapping.FieldMapping;

/**
 * Decodes a field's value after it is read.
 */
public interface FieldDecoder {

    /**
     * Returns the value the app sees in place of the stored encoded one.
     */
    Object decode(MetaEntity entity, MetaField field, FieldMapping fm, Object encoded);

}
