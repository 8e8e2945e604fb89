/*
 * Declares a single callback that produces a value for one entity field, given request parameters.
 */
package jmms.engine.variable;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;

import leap.lang.params.Params;

public interface FieldVariable{

    Object getValue(MetaEntity entity, MetaField field, Params params);

}
