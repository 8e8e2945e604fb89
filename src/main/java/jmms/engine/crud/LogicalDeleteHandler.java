/*
 * Hooks for logical deletes: one adds where conditions to list queries and one deletes a single
 * record. The defaults do nothing, and the delete returns null.
 */
package jmms.engine.crud;

import leap.lang.jdbc.WhereBuilder;
import leap.web.api.mvc.params.DeleteOptions;
import leap.web.api.orm.DeleteOneResult;

public interface LogicalDeleteHandler {

    default void addQueryListWhere(LogicalDeleteContext context, WhereBuilder where) {

    }

    default DeleteOneResult handleDeleteOne(LogicalDeleteContext context, Object id, DeleteOptions options) {
        return null;
    }

}
