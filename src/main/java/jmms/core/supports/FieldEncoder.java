package jmms.core.supports;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;

import leap.orm.mapping.FieldMapping;

/**
 * Encodes a field's value before it is saved.
 */
public interface FieldEncoder {

    /**
     * Returns the value to store in place of the plain one.
     */
    Object encode(MetaEntity entity, MetaField field, FieldMapping fm, Object plain);

}
