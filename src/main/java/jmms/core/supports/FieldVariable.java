package jmms.core.supports;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;

import leap.lang.params.Params;

/**
 * A named bean that gives the value of a field whose default or value names it.
 */
public interface FieldVariable {

    /**
     * Called for each saved record; the update flag tells which kind of save asks for the value.
     */
    Object getValue(MetaEntity entity, MetaField field, Params record, boolean update);

}
