/*
 * Guards CRUD requests made through a parent-child relation and narrows list queries to the
 * parent. On create and update, the join field may only hold the parent id: it is forced on create
 * and rejected if it differs on update. For one-to-many relations that are not embedded, find,
 * update and delete first read the record's join field and answer not found if it does not match
 * the parent. Lists are restricted by a SQL condition for one-to-many, by a join for many-to-many,
 * or, when embedded, by the id array stored on the parent record.
 */
package jmms.engine.crud;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import leap.core.value.Record;
import leap.lang.Enumerable;
import leap.lang.Enumerables;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.jdbc.WhereBuilder;
import leap.orm.dao.Dao;
import leap.orm.mapping.EntityMapping;
import leap.orm.mapping.RelationMapping;
import leap.orm.query.CriteriaQuery;
import leap.web.api.mvc.params.QueryOptions;
import leap.web.exception.BadRequestException;
import leap.web.exception.NotFoundException;

public class RelationCrudHandler {

    /**
     * The join field is checked before being overwritten, so a client-sent value other than the
     * parent id is rejected rather than silently replaced; a missing or null value passes and is
     * then filled in.
     */
    public void preCreateRecord(CrudContextBase context, Map<String, Object> record) {
        CrudRelation relation = context.getRelation();
        String joinField = relation.getJoinFieldName();
        checkJoinId(context, joinField, record.get(joinField));
        record.put(joinField, context.getParentId());
    }

    /**
     * The parent check runs first, so a record outside the parent answers 404 before any 400 for a
     * bad join field.
     */
    public void preUpdateProperties(CrudContextBase context, Object id, Map<String, Object> props) {
        checkParent(context, id);
        String joinField = context.getRelation().getJoinFieldName();
        // Only a join value present in the properties is checked; leaving it out keeps the stored
        // value.
        checkJoinId(context, joinField, props.get(joinField));
    }

    public void preDeleteRecord(CrudContextBase context, Object id) {
        checkParent(context, id);
    }

    public void postFindRecord(CrudContextBase context, Object id, Record record) {
        checkParent(context, id);
    }

    protected void checkJoinId(CrudContextBase context, String joinField, Object joinId) {
        // Uses equals, so the parent id and the sent value must match in type as well as value;
        // for example Long 5 and String "5" differ here.
        if (null != joinId && !joinId.equals(context.getParentId())) {
            throw new BadRequestException("Can't change '" + joinField + "' from parent's '" + context.getParentId() + "' to '" + joinId);
        }
    }

    /**
     * A one-to-many record whose join field does not hold the parent id is not found under the parent.
     */
    protected void checkParent(CrudContextBase context, Object id) {
        CrudRelation relation = context.getRelation();
        // Embedded relations and relations that are not one-to-many skip the lookup entirely.
        if (!relation.isEmbedded() && relation.isOneToMany()) {
            EntityMapping em = context.getEntityMapping();
            // Reads only the join field of the record with this id; no row gives null.
            Record record = context.getDao().createCriteriaQuery(em).whereById(id).select(relation.getJoinFieldName()).firstOrNull();
            // Both sides are compared as strings, so a stored Long 5 matches a parent id of "5"
            // from the path.
            if (null == record || !Strings.equals(Converts.toString(record.get(relation.getJoinFieldName())), Converts.toString(context.getParentId()))) {
                throw new NotFoundException("Record " + em.getEntityName() + "(" + id + ") not found");
            }
        }
    }

    /**
     * Assumes the list query uses the alias "t" for the child table.
     */
    public void addQueryListWhere(CrudContextBase context, QueryOptions options, WhereBuilder where) {
        CrudRelation relation = context.getRelation();
        if (!relation.isEmbedded() && relation.isOneToMany()) {
            where.and("t." + relation.getJoinFieldName() + " = ?", context.getParentId());
        }
    }

    /**
     * An embedded relation may return a list for the caller to use; otherwise null is returned
     * after the query or the options have been narrowed.
     */
    public List<Record> preQueryList(CrudContextBase context, QueryOptions options, CriteriaQuery query) {
        CrudRelation relation = context.getRelation();
        if(relation.isEmbedded()){
            return preQueryListEmbedded(context, options, query, relation);
        }else {
            if (relation.isManyToMany()) {
                // Many-to-many joins the inverse relation under alias "j", limited to the parent
                // id.
                query.joinById(relation.getEntity().getName(), relation.getInverseMapping().getName(), "j", context.getParentId());
            }
        }
        return null;
    }

    /**
     * Reads the parent record's embedded id array and limits the inverse entity to those ids.
     * Returns an empty list when the array is missing or empty, and null once the restriction has
     * been added.
     */
    protected List<Record> preQueryListEmbedded(CrudContextBase context, QueryOptions options, CriteriaQuery<Record> query, CrudRelation relation) {
        Dao dao = context.getDao();

        EntityMapping em = relation.getEntityMapping();
        Object id = context.getParentId();
        RelationMapping rm = relation.getMapping();

        // Selects only the embedded field of the parent, found by the parent id.
        Record record = dao.createCriteriaQuery(em)
                                .whereById(id)
                                .select(rm.getEmbeddedFileName())
                                .firstOrNull();

        // A missing parent answers 404 instead of an empty list.
        if(null == record){
            throw new NotFoundException("Record " + em.getEntityName() + "(" + id + ") not found");
        }

        Set<Object> ids = new HashSet<>();
        calcIdsByEmbeddedField(ids, record, rm.getEmbeddedFileName());

        // Returning early avoids an "in" condition with no values.
        if(ids.isEmpty()){
            return new ArrayList<>();
        }

        EntityMapping iem = relation.getInverseEntityMapping();
        // The inverse entity must have exactly one key field, which is what the ids are matched
        // against.
        String idFieldName = Utils.ensureGetSingleKey(iem).getFieldName();

        // Remote rest entities cannot take a SQL where, so the restriction is added to the filter
        // expression; any existing filters are wrapped in parentheses, e.g. "a eq 1 or b eq 2"
        // becomes "(a eq 1 or b eq 2) and (id in ('x','y'))".
        if(iem.isRemoteRest()){
            String filter = idFieldName + " in (" + joinInIds(new ArrayList<>(ids)) + ")";
            if(Strings.isEmpty(options.getFilters())){
                options.setFilters(filter);
            } else {
                options.setFilters("(" + options.getFilters() + ") and (" + filter + ")");
            }
        }else{
            // Local entities take the ids as one bound "in" parameter on the query.
            query.whereAnd(idFieldName + " in ?", ids);
        }

        return null;
    }

    /**
     * Adds each element of the field's value to the set; the set drops duplicates. A null or
     * missing field adds nothing. A value that cannot be enumerated, such as a plain string, is a
     * bad request.
     */
    protected void calcIdsByEmbeddedField(Set<Object> ids, Record record, String embeddedFieldName) {
        Object embeddedIds = record.get(embeddedFieldName);
        if(null != embeddedIds) {
            Enumerable<Object> enumerable = Enumerables.tryOf(embeddedIds);
            if(null == enumerable){
                throw new BadRequestException("The embedded ids must be array at field '" + embeddedFieldName + "'");
            }
            for(Object item : enumerable){
                if(!ids.contains(item)){
                    ids.add(item);
                }
            }
        }
    }


    /**
     * Quotes every id and joins with commas, e.g. [1, 2] gives "'1','2'". A quote or backslash in a
     * value is escaped with a backslash, e.g. "O'Brien" gives "'O\'Brien'".
     */
    protected String joinInIds(List<Object> ids) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if(i > 0){
                s.append(',');
            }

            s.append("'");
            // Backslashes are escaped before quotes; in the other order, the backslash added for a
            // quote would itself be doubled.
            s.append(String.valueOf(ids.get(i)).replace("\\", "\\\\").replace("'", "\\'"));
            s.append("'");
        }
        return s.toString();
    }
}
