/*
 * Enforces row-level access for one entity's reads, creates, updates, deletes, list queries and
 * named operations. It runs extra criteria queries built from the entity's resolved config, which
 * supplies a filter, a select expression and an optional role field, and turns the selected roles
 * and op lists into a set of allowed op names. When the context has a parent context, checks and
 * op sets can instead come from the parent row, and the parent id is found from the context,
 * submitted properties, query filters, the top entity or a lookup query. Parent-derived ops are
 * cached as a context attribute so later record processing can fall back to them.
 */
package jmms.engine.security;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaRowSecurityRule;

import leap.core.annotation.Inject;
import leap.core.security.SecurityContext;
import leap.core.security.UserPrincipal;
import leap.core.value.Record;
import leap.lang.Collections2;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.jdbc.WhereBuilder;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.text.scel.ScelExpr;
import leap.lang.text.scel.ScelNameValue;
import leap.lang.text.scel.ScelToken;
import leap.orm.mapping.EntityMapping;
import leap.orm.mapping.FieldMapping;
import leap.orm.query.CriteriaQuery;
import leap.web.api.mvc.params.QueryOptions;
import leap.web.exception.BadRequestException;
import leap.web.exception.ForbiddenException;
import leap.web.security.permission.PermissionManager;

public class DefaultRowSecurityHandler implements RowSecurityHandler {

    /**
     * Used only to report role names that have no op definition in the entity's config.
     */
    private static final Log log = LogFactory.get(DefaultRowSecurityHandler.class);

    /**
     * Column that may hold a comma-separated list of role names; resolveRoles removes it from each
     * record it reads.
     */
    protected static final String ROLE_COLUMN = "__roles__";
    /**
     * Used three ways: an optional comma-separated ops column in query results, the key under
     * which the resolved op set is put back on records, and the context attribute that caches
     * parent-derived ops.
     */
    protected static final String OPS_COLUMN  = "__ops__";

    /**
     * Used in resolveOps to test whether the caller's scopes imply the scopes that an op requires.
     */
    @Inject
    protected PermissionManager pm;

    /**
     * Passes a null record so that any parent id has to be looked up with a query.
     */
    @Override
    public void checkRead(RowSecurityContext context, Object id) {
        checkQueryOne(context, id, null);
    }

    /**
     * Returns false when there is no usable config or the row is not found, which leaves the
     * decision to the caller; throws ForbiddenException when the row is found but an op is denied.
     * When rowOps are given, each one must be allowed and op only appears in the message.
     */
    @Override
    public boolean checkEntityOperation(RowSecurityContext context, Object id, String op, String... rowOps) {

        DefaultRowSecurityConfig config = context.getConfig();

        if(null == config || config.isResolvedNone()) {
            return false;
        }

        CriteriaQuery<Record> opsQuery =
                context.getDao()
                       .createCriteriaQuery(context.getEntityMapping())
                       .select(config.getResolvedQuery())
                       .whereById(id);

        // The role field is selected so that resolveRoles can compare it with the current user's
        // id.
        if(null != config.getRoleField()){
            opsQuery.addSelectField(opsQuery.alias() + "." + config.getRoleField().getName());
        }

        Record record = opsQuery.firstOrNull();

        if(null != record){
            Set<String> ops = resolveOps(context,config, record);
            if(null != rowOps && rowOps.length != 0){
                for(String expectedOp : rowOps){
                    if(!checkAllow(ops, expectedOp)){
                        throw new ForbiddenException("No permission to " + op + " record '" + id + "' of entity '" + context.getEntity().getName() + "'");
                    }
                }
            }else{
                if(!checkAllow(ops, op)){
                    throw new ForbiddenException("No permission to " + op + " record '" + id + "' of entity '" + context.getEntity().getName() + "'");
                }
            }
        }else{
            return false;
        }

        return true;
    }

    /**
     * Only the parent is checked here: create permission on the parent row, using the create scope
     * from this entity's op perms.
     */
    @Override
    public void preCreateOne(RowSecurityContext context, Map<String, Object> record) {
        //check parent create
        if(null != context.getParentContext()) {
            Object pid = resolveParentIdByProperties(context, record);
            if(null != pid) {
                MetaEntity.Perms perms = context.getOpsPermsOrEmpty();
                context.runInParentContext(parent -> checkCreate(parent, pid, perms.getCreateScope()));
            }
        }
    }

    @Override
    public void postQueryOne(RowSecurityContext context, Object id, Record record) {
        // A missing record has nothing to protect, so no check or ops are added.
        if(null == record) {
            return;
        }

        RowSecurityEntity entity = context.getEntity();
        DefaultRowSecurityConfig config = context.getConfig();
        // The row's own filter is used only when it is resolved and the parent is not the source
        // of security; otherwise ops come from the parent.
        if(null != config && null != config.getResolvedFilter() && !useParent(context,config)) {
            CriteriaQuery<Record> query = context.getDao().createCriteriaQuery(entity.getMapping()).whereById(id);
            // When users can find any row the filter is skipped, so the query just confirms the id
            // exists, but ops are still computed.
            if(!(config.isUsersCanFind())) {
                query.whereAnd(config.getResolvedFilter());
            }

            // Joins the parent under alias tp when the config is resolved by the parent, so the
            // added select items can be evaluated in the same query.
            joinParent(config, query);

            query.select(entity.getMapping().getKeyFieldNames());
            query.addSelectItem(config.getResolvedQuery());

            if(null != config.getRoleField()) {
                query.addSelectField(query.alias() + "." + config.getRoleField().getName());
            }

            Record recordWithSec = query.firstOrNull();
            // No row means the filter excluded this id even though the normal read returned it, so
            // the read is refused.
            if(null == recordWithSec) {
                throw new ForbiddenException("No permission to read '" + id + "' of entity '" + entity.getName() + "'");
            }

            // The resolved op set replaces any ops column in the caller's record.
            record.put(OPS_COLUMN, resolveOps(context, config, recordWithSec));
        }else {
            if(null != context.getParentContext()) {
                Object pid = resolveParentIdByProperties(context, record);
                if(null != pid) {
                    // Stored on the context so that resolveOps can use the parent's ops for
                    // records that carry no roles or ops column.
                    Set<String> ops = checkReadAndResolveOpsByParent(context, context.getParentContext(), pid);
                    context.setAttribute(OPS_COLUMN, ops);
                }
            }
        }
    }

    /**
     * Checks read access on the parent row first, then whether the row itself passes this entity's
     * filter; either failure throws ForbiddenException.
     */
    protected void checkQueryOne(RowSecurityContext context, Object id, Record record) {
        if(null != context.getParentContext()) {
            Object parentId = resolveParentIdByResultRecord(context, id, record);
            if(null != parentId) {
                context.runInParentContext(parent -> checkRead(parent, parentId));
            }
        }

        DefaultRowSecurityConfig config = context.getConfig();
        if(null != config && !config.isResolvedNone()) {
            RowSecurityEntity      entity  = context.getEntity();
            CriteriaQuery<Record> query = context.getDao().createCriteriaQuery(entity.getMapping()).whereById(id);
            if(!(config.isUsersCanFind())) {
                query.whereAnd(config.getResolvedFilter());
            }

            if (!query.exists()) {
                throw new ForbiddenException("No permission to read '" + id + "' of entity '" + entity.getName() + "'");
            }
        }
    }

    /**
     * A successful own delete check ends the method; otherwise delete permission falls to the
     * parent row using the delete scope, and with no parent context nothing more is checked.
     */
    @Override
    public void preDeleteOne(RowSecurityContext context, Object id) {
        if(checkDelete(context, id)) {
            return;
        }

        //check parent
        if(null != context.getParentContext()) {
            Object parentId = resolveParentId(context, id);
            if(null != parentId) {
                MetaEntity.Perms perms = context.getOpsPermsOrEmpty();
                context.runInParentContext(p -> checkDelete(p, parentId, perms.getDeleteScope()));
            }
        }
    }

    @Override
    public void preUpdateOne(RowSecurityContext context, Object id, Map<String, Object> properties) {
        if(checkUpdate(context, id)) {
            return;
        }

        if(null != context.getParentContext()) {
            Object parentId = resolveParentId(context, id);
            if(null != parentId) {
                MetaEntity.Perms perms = context.getOpsPermsOrEmpty();

                Object changedParentId = resolveParentIdByProperties(context, properties);
                // If the update moves the row to another parent, create permission on the new
                // parent is required instead of update on the old one. For example, old parent 5
                // with the parent field set to 7 checks create on 7; setting it to 5 again checks
                // update on 5.
                if(null != changedParentId && !changedParentId.equals(parentId)) {
                    //must can create the new one.
                    context.runInParentContext(p -> checkCreate(p,changedParentId, perms.getUpdateScope()));
                }else {
                    context.runInParentContext(p -> checkUpdate(p, parentId, perms.getUpdateScope()));
                }
            }
        }
    }

    /**
     * Resolves the parent id from the query filter, checks read on the parent and caches its ops,
     * then adds this entity's own filter unless security comes from the parent or users may query
     * all rows.
     */
    @Override
    public void addQueryListWhere(RowSecurityContext context, QueryOptions options, WhereBuilder where) {

        if(null != context.getParentContext()) {
            Object pid = resolveParentIdByQueryOptions(context,options);
            if(null != pid) {
                Set<String> ops = checkReadAndResolveOpsByParent(context, context.getParentContext(), pid);
                context.setAttribute(OPS_COLUMN, ops);
            }
        }

        DefaultRowSecurityConfig config = context.getConfig();
        if(null != config && null != config.getResolvedFilter() &&
                !useParent(context, config) &&
                !config.isUsersCanQuery()) {
            where.and(config.getResolvedFilter());
        }
    }

    /**
     * Always returns null; its only effect is changing the query. Aggregate queries still get the
     * parent join but not the ops and role field select items.
     */
    @Override
    public List<Record> preQueryList(RowSecurityContext context, QueryOptions options, CriteriaQuery query) {
        DefaultRowSecurityConfig config = context.getConfig();

        if(null == config || null == config.getResolvedQuery() ||
                useParent(context,config)) {
            return null;
        }

        joinParent(config, query);

        if(null != options.getResolvedAggregate()) {
            return null;
        }

        query.addSelectItem(config.getResolvedQuery());

        if(null != config.getRoleField()){
            query.addSelectField(query.alias() + "." + config.getRoleField().getName());
        }

        return null;
    }

    /**
     * Only the parent join is added here, so a count uses the same join as the list query.
     */
    @Override
    public void preCount(RowSecurityContext context, CriteriaQuery query) {
        DefaultRowSecurityConfig config = context.getConfig();
        joinParent(config, query);
    }

    /**
     * Alias tp is fixed, so every caller of this method shares that alias for the parent table.
     */
    protected void joinParent(DefaultRowSecurityConfig config, CriteriaQuery query) {
        if(null != config && config.isResolvedByParent()) {
            query.join(config.getParentEntity().getName(), config.getRelation().getName(), "tp");
        }
    }

    /**
     * True only when a parent context and parent id are both known and the config is missing or
     * resolved by the parent.
     */
    protected boolean useParent(RowSecurityContext context, DefaultRowSecurityConfig config) {
        if(null != context.getParentContext() && null != context.getParentId()) {
            return (null ==  config || config.isResolvedByParent()) ? true : false;
        }else {
            return false;
        }
    }

    /**
     * Links the child to the parent context first so resolveOps can prefer the child's role
     * definitions. A parent with a usable config is loaded by id with its filter unless users can
     * find any row, and a missing row throws ForbiddenException. Otherwise the check recurses to
     * the grandparent; where the chain ends, all ops are granted.
     */
    protected Set<String> checkReadAndResolveOpsByParent(RowSecurityContext context, RowSecurityContext parentContext, Object parentId) {
        parentContext.setChildContext(context);

        DefaultRowSecurityConfig config = parentContext.getConfig();

        if(null != config && !config.isResolvedNone()) {
            EntityMapping em = parentContext.getEntityMapping();
            CriteriaQuery<Record> query =
                    parentContext.getDao().createCriteriaQuery(em)
                    .select(em.getKeyFieldNames()).whereById(parentId);

            if(!(null ==  config.getResolvedFilter() || config.isUsersCanFind())) {
                query.whereAnd(config.getResolvedFilter());
            }

            if(null != config.getResolvedQuery()) {
                query.addSelectItem(config.getResolvedQuery());
            }

            if(null != config.getRoleField()) {
                query.addSelectField(query.alias() + "." + config.getRoleField().getName());
            }

            Record record = query.firstOrNull();
            if(null == record) {
                throw new ForbiddenException("No permission to read parent '" + em.getEntityName() + "(" + parentId +")"+  "' of entity '" + context.getEntity().getName() + "'");
            }

            return resolveOps(parentContext, config, record);
        }else {
            // Recursion passes the parent as the new child, so each level links to the one below
            // it and stops once there is no higher context or id.
            if(null != parentContext.getParentContext()) {
                Object parentParentId = resolveParentId(parentContext, parentId);
                if(null != parentParentId) {
                    return checkReadAndResolveOpsByParent(parentContext, parentContext.getParentContext(), parentParentId);
                }
            }

            return null == config ? DefaultRowSecurityConfig.ALL_OPS : config.getResolvedAllOps();
        }
    }

    @Override
    public void postQueryList(RowSecurityContext context, List<Record> records) {
        DefaultRowSecurityConfig config = context.getConfig();
        // Each record's roles and ops columns are consumed and replaced by its resolved op set.
        for(Record record : records) {
            record.put(OPS_COLUMN, resolveOps(context, config, record));
        }
    }

    protected Object resolveParentId(RowSecurityContext context, Object id) {
        return resolveParentIdByResultRecord(context, id, null);
    }

    /**
     * The parent id is taken from the context, then from an EQ filter on the local parent field
     * converted to that field's Java type, then from the top entity id when the top entity's name
     * equals the parent entity name ignoring case. The result is stored on the context even when
     * null. Any other operator on the parent field is a bad request, and an EQ with a null value
     * leaves the id unresolved.
     */
    protected Object resolveParentIdByQueryOptions(RowSecurityContext context, QueryOptions opts) {

        Object pid = context.getParentId();
        if(null == pid) {
            MetaRowSecurityRule.Parent parent = context.getRule().getResolvedParent();

            ScelExpr filters = opts.getResolvedFilters();
            if(null != filters) {
                ScelNameValue nv = filters.findNameValue(parent.getLocalField().getName(),true);
                if(null != nv) {
                    if(ScelToken.EQ != nv.getOp()) {
                        throw new BadRequestException("Parent field '" + parent.getLocalField().getName() + "' must use EQ operation");
                    }

                    if(!nv.getValue().isNull()) {
                        FieldMapping fm = context.getEntityMapping().getFieldMapping(parent.getLocalField().getName());
                        pid = Converts.convert(nv.getValue().literal(), fm.getJavaType());
                    }
                }
            }

            if(null == pid) {
                MetaEntity te = context.getTopEntity();
                if(null != te &&  te.getName().equalsIgnoreCase(parent.getEntity().getName())) {
                    pid = context.getTopEntityId();
                }
            }

            context.setParentId(pid);
        }

        return pid;
    }


    /**
     * Matches the parent field name ignoring case and returns the first matching value, which may
     * be null. Unlike the query-options variant, it does not store the result on the context.
     */
    protected Object resolveParentIdByProperties(RowSecurityContext context, Map<String, Object> props) {
        Object pid = context.getParentId();
        if(null == pid) {
            MetaRowSecurityRule.Parent parent = context.getRule().getResolvedParent();

            String parentField = parent.getLocalField().getName();
            for(Map.Entry<String,Object> entry : props.entrySet()) {
                if(entry.getKey().equalsIgnoreCase(parentField)) {
                    return entry.getValue();
                }
            }
        }
        return pid;
    }

    /**
     * Uses the given record when there is one, otherwise loads the row's parent field. If the
     * given record has no key for the field at all, it is reloaded, whereas a key present with a
     * null value is taken as no parent.
     */
    protected Object resolveParentIdByResultRecord(RowSecurityContext context, Object id, Map<String, Object> rs) {
        Object pid = context.getParentId();
        if(null == pid) {
            MetaRowSecurityRule.Parent parent = context.getRule().getResolvedParent();

            Map<String, Object> record = rs;
            if(null == record) {
                record = findParentRecord(context, id, parent);
            }

            String parentField = parent.getLocalField().getName();
            pid = record.get(parentField);

            if(null == pid && !record.containsKey(parentField)) {
                record = findParentRecord(context, id, parent);
                pid = record.get(parentField);
            }
        }
        return pid;
    }

    /**
     * Selects only the local parent field of the row with this id; it yields null when no such row
     * exists.
     */
    protected Record findParentRecord(RowSecurityContext context, Object id, MetaRowSecurityRule.Parent parent) {
        return
                context.getDao().createCriteriaQuery(context.getEntityMapping())
                        .select(parent.getLocalField().getName()).whereById(id).firstOrNull();
    }

    /**
     * The op set is the union of ops for each role on the record, or of the users role when there
     * are none and it exists, plus any ops column. Only when both the ops column and roles are
     * absent are cached parent ops added. Ops whose required scopes are not implied by the
     * caller's scopes are then removed. Example: roles admin,viewer give the union of both roles'
     * ops.
     */
    protected Set<String> resolveOps(RowSecurityContext context, DefaultRowSecurityConfig config, Record record) {

        DefaultRowSecurityConfig childConfig;

        if(null != context.getChildContext()) {
            childConfig = context.getChildContext().getConfig();
        }else {
            childConfig = null;
        }

        Set<String> ops = new LinkedHashSet<>();

        Set<String> roles = resolveRoles(context, config, record);
        if(null != roles && !roles.isEmpty()) {
            for(String roleName : roles) {
                resolveRoleOps(context,config,childConfig,roleName,ops);
            }
        }else {
            if(null != config && config.isUsersRoleExists()) {
                resolveRoleOps(context,config, childConfig, "users", ops);
            }
        }

        // Removing the column means a second call on the same record sees no ops column; an empty
        // string still counts as present and blocks the fallback below.
        String opsColumn = (String)record.remove(OPS_COLUMN);
        if(!Strings.isEmpty(opsColumn)) {
            Collections2.addAll(ops, Strings.split(opsColumn, ','));
        }

        if(null == opsColumn && (null == roles || roles.isEmpty())) {
            Set<String> contextOps = (Set<String>)context.getAttribute(OPS_COLUMN);
            if(null != contextOps) {
                ops.addAll(contextOps);
            }
        }

        if(!ops.isEmpty()) {
            SecurityContext securityContext = SecurityContext.tryGetCurrent();
            if(null != securityContext) {
                MetaEntity entity = context.getEntity().getMeta();
                // Client-only authentications are checked against client perms and others against
                // user perms; ops with no scope requirement are kept.
                MetaEntity.Perms perms = securityContext.getAuthentication().isClientOnly() ? entity.getClientPerms() : entity.getUserPerms();
                if(null != perms) {
                    String[] scopes = securityContext.getAuthentication().getScopes();
                    // Iterates over a copy so that ops can be removed from the set during the
                    // loop.
                    for(String op : new HashSet<>(ops)) {
                        String[] expectedScopes = perms.tryGetScopes(op);
                        if(null != expectedScopes) {
                            if(!pm.checkPermissionImplies(expectedScopes, scopes)) {
                                ops.remove(op);
                            }
                        }
                    }
                }
            }
        }

        return ops;
    }

    /**
     * A role defined in the child's config wins over the same role name in this config. An unknown
     * role is logged, adds nothing and returns false.
     */
    protected boolean resolveRoleOps(RowSecurityContext context, DefaultRowSecurityConfig config, DefaultRowSecurityConfig childConfig, String roleName,Set<String> ops) {
        DefaultRowSecurityConfig.RoleOps role = null != childConfig ? childConfig.getResolvedRoleOps(roleName) : null;
        if(null == role) {
            role = config.getResolvedRoleOps(roleName);
        }

        if(null != role) {
            ops.addAll(role.getOps());
            return true;
        }

        log.error("Role '{}' did not defined at entity '{}'", roleName, context.getEntity().getName());
        return false;
    }

    /**
     * Looks only at the roles column and, unlike resolveRoles, leaves the record unchanged.
     */
    protected boolean isRecordContainsRoles(RowSecurityContext context, DefaultRowSecurityConfig config, Record record) {
        return null != record.get(ROLE_COLUMN);
    }

    /**
     * Roles come from the comma-separated roles column, plus the role field's configured role when
     * the field's value equals the id of the current non-anonymous user. Example: role field value
     * u1 with current user u1 adds that role.
     */
    protected Set<String> resolveRoles(RowSecurityContext context, DefaultRowSecurityConfig config, Record record) {
        String roles = (String)record.remove(ROLE_COLUMN);
        Set<String> set = new LinkedHashSet<String>();
        if(!Strings.isEmpty(roles)) {
            Collections.addAll(set, Strings.split(roles, ','));
        }

        if(null != config && null != config.getRoleField()) {
            Object createdBy = record.get(config.getRoleField().getName());
            if(null != createdBy) {
                SecurityContext sc = SecurityContext.tryGetCurrent();
                if(null != sc) {
                    UserPrincipal user = sc.getUser();
                    if(null != user && !user.isAnonymous() && user.getId().equals(createdBy)) {
                        set.add(config.getRoleField().getRole());
                    }
                }
            }
        }

        return set;
    }

    /**
     * A -op entry denies that op even when * or the op itself is present. Example: with ops
     * *,-delete, delete is denied and update is allowed; with ops read only, update is denied.
     */
    protected boolean checkAllow(Set<String> ops, String expected) {
        String deny = "-" + expected;
        if(ops.contains(deny)) {
            return false;
        }

        for(String op : ops) {
            if("*".equals(op) || op.equals(expected)) {
                return true;
            }
        }

        return false;
    }

}
