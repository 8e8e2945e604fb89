/*
 * Declares the hooks a row security rule plugs into each crud step of an entity: checks of single
 * rows by id, work before and after single reads, writes and deletes, and where conditions, count
 * filtering and list query handling for queries. The create, update and delete checks are default
 * methods that each pass a fixed operation name to checkEntityOperation, so an implementation
 * writes that check once.
 */
package jmms.engine.security;

import java.util.List;
import java.util.Map;

import leap.core.value.Record;
import leap.lang.jdbc.WhereBuilder;
import leap.orm.query.CriteriaQuery;
import leap.web.api.mvc.params.QueryOptions;

/**
 * Applies a row security rule to the crud operations of an entity.
 */
public interface RowSecurityHandler {

    void checkRead(RowSecurityContext context, Object id);

    /**
     * Returns false if there is no config or no row, true if checked; throws Forbidden if denied.
     */
    boolean checkEntityOperation(RowSecurityContext context, Object id, String op, String... rowOps);

    /**
     * Passes "create" as the operation and the row ops unchanged, so the result follows the
     * false-or-true contract of checkEntityOperation.
     */
    default boolean checkCreate(RowSecurityContext context, Object id, String... rowOps) {
        return checkEntityOperation(context, id, "create", rowOps);
    }

    default boolean checkUpdate(RowSecurityContext context, Object id, String... rowOps) {
        return checkEntityOperation(context, id, "update", rowOps);
    }

    default boolean checkDelete(RowSecurityContext context, Object id, String... rowOps) {
        return checkEntityOperation(context, id, "delete", rowOps);
    }

    void preCreateOne(RowSecurityContext context, Map<String, Object> record);

    void preUpdateOne(RowSecurityContext context, Object id, Map<String, Object> properties);

    /**
     * Empty by default, so a handler needs to implement it only when it changes the single-row
     * query.
     */
    default void preQueryOne(RowSecurityContext context, Object id, CriteriaQuery query) {

    }

    void postQueryOne(RowSecurityContext context, Object id, Record record);

    void addQueryListWhere(RowSecurityContext context, QueryOptions options, WhereBuilder where);

    void preCount(RowSecurityContext context, CriteriaQuery query);

    List<Record> preQueryList(RowSecurityContext context, QueryOptions options, CriteriaQuery query);

    void postQueryList(RowSecurityContext context, List<Record> records);

    void preDeleteOne(RowSecurityContext context, Object id);
}
