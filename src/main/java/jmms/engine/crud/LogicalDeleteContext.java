/*
 * A CRUD context that also carries the logical-delete metadata.
 */
package jmms.engine.crud;

import jmms.core.model.MetaLogicalDelete;

public interface LogicalDeleteContext extends CrudContext {

    MetaLogicalDelete getLogicalDelete();

}
