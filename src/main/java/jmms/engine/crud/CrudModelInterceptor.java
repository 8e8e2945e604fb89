/*
 * Hooks the model CRUD pipeline of a deployed API to apply tenant switching, row security,
 * relation handling, redundancies, top-entity conditions, query filter sets and logical delete.
 * Each CRUD hook first calls getCrudContext, which builds one CrudContextImpl per
 * ModelExecutionContext and caches it as an attribute. When the entity has no MetaEntity
 * extension, the CONTEXT_NONE sentinel is cached instead, so that lookup is not repeated. The
 * context resolves row security and logical delete lazily on first use and caches them with their
 * own sentinels. Tenant filtering is switched in the shared TenantContext by the pre hooks and
 * reset by the matching complete hooks, so each pre call relies on its complete call running
 * afterwards.
 */
package jmms.engine.crud;

import java.util.List;
import java.util.Map;

import jmms.core.Api;
import jmms.core.ApiListener;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaLogicalDelete;
import jmms.core.model.MetaMultiTenant;
import jmms.core.model.MetaMultiTenantRule;
import jmms.core.model.MetaQueryFilter;
import jmms.core.model.MetaQueryFilterSet;
import jmms.core.model.MetaRowSecurity;
import jmms.core.model.MetaRowSecurityRule;
import jmms.engine.security.FilterSetEvaluator;
import jmms.engine.security.RowSecurityContext;
import jmms.engine.security.RowSecurityContextImpl;
import jmms.engine.security.RowSecurityEntity;
import jmms.engine.security.RowSecurityHandler;
import jmms.engine.security.SecurityMatcher;
import jmms.engine.security.SimpleRowSecurityEntity;
import jmms.engine.tenant.TenantContext;

import leap.core.annotation.Inject;
import leap.core.value.Record;
import leap.lang.Strings;
import leap.lang.jdbc.WhereBuilder;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.orm.mapping.EntityMapping;
import leap.orm.query.CriteriaQuery;
import leap.orm.query.PageResult;
import leap.web.action.ActionParams;
import leap.web.api.mvc.params.DeleteOptions;
import leap.web.api.mvc.params.QueryOptions;
import leap.web.api.orm.DeleteOneResult;
import leap.web.api.orm.ModelCreateInterceptor;
import leap.web.api.orm.ModelDeleteInterceptor;
import leap.web.api.orm.ModelExecutionContext;
import leap.web.api.orm.ModelQueryInterceptor;
import leap.web.api.orm.ModelUpdateInterceptor;
import leap.web.api.orm.QueryListResult;

public class CrudModelInterceptor
        implements ApiListener,
        ModelCreateInterceptor, ModelQueryInterceptor, ModelUpdateInterceptor, ModelDeleteInterceptor
{
    private final static Log log = LogFactory.get(CrudModelInterceptor.class);

    /**
     * Attribute key under which the per-execution CrudContextImpl, or the CONTEXT_NONE sentinel,
     * is cached; the class-name prefix keeps it apart from other attributes of the execution
     * context.
     */
    private static final String CONTEXT_KEY = CrudModelInterceptor.class.getName() + "$CONTEXT";

    @Inject
    protected SecurityMatcher       securityMatcher;
    @Inject
    protected RedundancyHandler     redundancyHandler;
    @Inject
    protected TopEntityHandler      topEntityHandler;
    @Inject
    protected RelationCrudHandler   relationCrudHandler;
    @Inject
    protected FilterSetEvaluator    filterSetEvaluator;

    /**
     * Set by postDeployApi and read by preQueryList and getCrudContext, so those hooks depend on
     * deployment having run first.
     */
    protected MetaApi api;

    @Override
    public void postDeployApi(Api api) {
        this.api = api.getMeta();
    }

    /**
     * Decides whether tenant filtering applies to this list query. Precedence is the disabled
     * attribute, then the first matching entity-level rule with a non-null enabled flag, then the
     * first matching API-level rule, and finally true. Example: no entity rule matches and the API
     * rule matches with enabled=false, so b becomes false and tenant filtering stays off until
     * completeQueryList resets it.
     */
    public boolean preQueryList(ModelExecutionContext context, CriteriaQuery query) {
        Boolean b = null;
        if(Boolean.TRUE == context.getAttribute(MetaMultiTenant.MULTI_TENANT_DISABLED_ATTR)) {
            b = false;
        }else{
            MetaEntity entity = context.getEntityMapping().getExtension(MetaEntity.class);
            if(null != entity && null != entity.getMultiTenant()) {
                MetaMultiTenantRule rule = securityMatcher.match(entity.getMultiTenant().getRules().values());
                if(null != rule && null != rule.getEnabled()) {
                    b = rule.getEnabled();
                }
            }
            // Reached only when no entity rule decided; an API rule whose enabled flag is null
            // leaves b null, which falls through to the default of true below.
            if(null == b && null != api.getMultiTenant()) {

                MetaMultiTenantRule rule = securityMatcher.match(api.getMultiTenant().getRules().values());
                if(null != rule) {
                    b = rule.getEnabled();
                }
            }
        }

        if(null == b) {
            b = true;
        }

        // The state stays in TenantContext until resetEnableState is called in completeQueryList;
        // returns false in every case.
        TenantContext.get().stateEnable(b);
        return false;
    }

    public void completeQueryList(ModelExecutionContext context, QueryListResult result, Throwable e) {
        TenantContext.get().resetEnableState();
    }

    public void preExpand(ModelExecutionContext context) {
        // Related records are expanded without tenant filtering; completeExpand resets this state.
        TenantContext.get().stateEnable(false);
    }

    public void completeExpand(ModelExecutionContext context) {
        TenantContext.get().resetEnableState();
    }

    /**
     * Applies row security, then relation handling, then local redundancies to the incoming record
     * map; each step receives the map as left by the one before.
     */
    public boolean preCreateRecord(ModelExecutionContext context, Map<String, Object> record) {
        CrudContextImpl cci = getCrudContext(context);
        if(null == cci){
            return false;
        }

        //Row security
        RowSecurityContext rs = cci.getRowSecurity();
        if(null != rs) {
            rs.getHandler().preCreateOne(rs, record);
        }

        //Relation crud.
        if(cci.isRelation()) {
            relationCrudHandler.preCreateRecord(cci, record);
        }
        
        //redundancies
        MetaEntity entity = cci.getEntity();
        if(entity.hasLocalRedundancies()) {
            redundancyHandler.preCreateRecord(context, record, entity, entity.getLocalRedundancies());
        }

        return false;
    }

    /**
     * Follows the same order as create: row security checks the update for this id, relation
     * handling adjusts the properties, and foreign redundancies are applied last.
     */
    public boolean processUpdateProperties(ModelExecutionContext context, Object id, Map<String, Object> properties) {
        CrudContextImpl cci = getCrudContext(context);
        if(null == cci){
            return false;
        }

        //Row security
        RowSecurityContext rowSecs = cci.getRowSecurity();
        if(null != rowSecs) {
            rowSecs.getHandler().preUpdateOne(rowSecs, id, properties);
        }

        //Relation crud.
        if(cci.isRelation()) {
            relationCrudHandler.preUpdateProperties(cci, id, properties);
        }
        
        //redundancies
        MetaEntity entity = cci.getEntity();
        if(entity.hasForeignRedundancies()) {
            redundancyHandler.preUpdateProperties(context, id, properties, entity, entity.getForeignRedundancies());
        }

        return false;
    }

    public boolean preQueryOne(ModelExecutionContext context, Object id, CriteriaQuery query) {
        CrudContextImpl cci = getCrudContext(context);
        if(null == cci){
            return false;
        }

        //Row security
        RowSecurityContext rowSecs = cci.getRowSecurity();
        if(null != rowSecs) {
            rowSecs.getHandler().preQueryOne(rowSecs, id, query);
        }

        return false;
    }

    /**
     * Relation handling runs before row security, so postQueryOne receives the record after
     * postFindRecord has handled it; the result is null in every case.
     */
    public Object processQueryOneRecord(ModelExecutionContext context, Object id, Record record) {
        CrudContextImpl cci = getCrudContext(context);
        if(null == cci){
            return null;
        }

        //Relation crud.
        if(cci.isRelation()) {
            relationCrudHandler.postFindRecord(cci, id, record);
        }

        //Row security
        RowSecurityContext secs = cci.getRowSecurity();
        if(null != secs) {
            secs.getHandler().postQueryOne(secs, id, record);
        }

        return null;
    }

    /**
     * Adds conditions to the shared WhereBuilder in this order: top entity, relation, row
     * security, the resolved query filter, then logical delete.
     */
    public boolean preProcessQueryListWhere(ModelExecutionContext context, QueryOptions options, WhereBuilder where) {
        CrudContextImpl cci = getCrudContext(context);
        if(null == cci){
            return false;
        }

        //Top entity
        topEntityHandler.addQueryListWhere(cci, options, where);

        //Relation crud.
        if(cci.isRelation()) {
            relationCrudHandler.addQueryListWhere(cci, options, where);
        }

        //Row security
        RowSecurityContext secs = cci.getRowSecurity();
        if(null != secs) {
            secs.getHandler().addQueryListWhere(secs, options, where);
        }

        //Query filters, also applied to the count, which builds its where here too
        MetaQueryFilterSet qfs = cci.getEntity().getFilterSet();
        // Only a filter resolved from the entity's filter set contributes; a null or empty
        // evaluated where adds nothing.
        MetaQueryFilter filter = null == qfs ? null : filterSetEvaluator.resolveFilter(qfs);
        String filterWhere = null == filter ? null : filterSetEvaluator.evalWhere(filter);
        if(!Strings.isEmpty(filterWhere)) {
            where.and(filterWhere);
        }

        //Logical delete
        if(cci.hasLogicalDelete()) {
            cci.getLogicalDeleteHandler().addQueryListWhere(cci, where);
        }

        return false;
    }

    public boolean preCount(ModelExecutionContext context, CriteriaQuery query) {
        CrudContextImpl cci = getCrudContext(context);
        if(null == cci){
            return false;
        }

        //Row security
        RowSecurityContext secs = cci.getRowSecurity();
        // Only row security adjusts the count query in this hook.
        if(null != secs) {
            secs.getHandler().preCount(secs, query);
        }
        
        return false;
    }

    /**
     * A relation handler may supply the records itself. If it returns null, row security gets to
     * run the query, and its result is returned even when that result is null. With neither
     * handler, the result is null, meaning no records were supplied here.
     */
    public List<Record> executeQueryList(ModelExecutionContext context, QueryOptions options, CriteriaQuery<Record> query) {
        CrudContextImpl cci = getCrudContext(context);
        if(null == cci){
            return null;
        }

        //Relation crud.
        if(cci.isRelation()) {
            List<Record> records = relationCrudHandler.preQueryList(cci, options, query);
            if(null != records) {
                return records;
            }
        }

        //Row security
        RowSecurityContext secs = cci.getRowSecurity();
        if(null != secs) {
            return secs.getHandler().preQueryList(secs, options, query);
        }

        return null;
    }

    public Object processQueryListResult(ModelExecutionContext context, PageResult page, long totalCount, List<Record> records) {
        CrudContextImpl cci = getCrudContext(context);
        if(null == cci){
            return null;
        }

        //Row security
        RowSecurityContext secs = cci.getRowSecurity();
        // Row security receives the fetched records after the list query has run.
        if(null != secs) {
            secs.getHandler().postQueryList(secs, records);
        }

        return null;
    }

    public boolean processDeleteOneOptions(ModelExecutionContext context, Object id, DeleteOptions options) {
        CrudContextImpl cci = getCrudContext(context);
        if(null == cci){
            return false;
        }

        //Relation crud.
        if(cci.isRelation()) {
            // Relation checks on the id to delete run before the row security check.
            relationCrudHandler.preDeleteRecord(cci, id);
        }

        //Row security
        RowSecurityContext secs = cci.getRowSecurity();
        if(null != secs) {
            secs.getHandler().preDeleteOne(secs, id);
        }

        return false;
    }

    /**
     * Only a matched logical delete rule can take over the delete. If its handler returns null, or
     * no rule matches, the method returns null.
     */
    public DeleteOneResult handleDeleteOne(ModelExecutionContext context, Object id, DeleteOptions options) {
        CrudContextImpl cci = getCrudContext(context);
        if(null == cci){
            return null;
        }

        //Logical delete
        if(cci.hasLogicalDelete()) {
            DeleteOneResult result = cci.getLogicalDeleteHandler().handleDeleteOne(cci, id, options);
            if(null != result) {
                return result;
            }
        }

        return null;
    }

    /**
     * Builds the context once per execution and resolves the top entity right after construction,
     * so later hooks see it set. The sentinel is stored instead of null so entities without a
     * MetaEntity extension are not looked up again; callers get null for them and skip their work.
     */
    protected CrudContextImpl getCrudContext(ModelExecutionContext context) {
        CrudContextImpl crudContext = (CrudContextImpl)context.getAttribute(CONTEXT_KEY);
        if(null == crudContext) {
            MetaEntity entity = context.getEntityMapping().getExtension(MetaEntity.class);

            if(null != entity) {
                crudContext = new CrudContextImpl(context, api, entity);
                topEntityHandler.resolveTopEntity(crudContext);
            }

            if(null == crudContext) {
                crudContext = CONTEXT_NONE;
            }

            context.setAttribute(CONTEXT_KEY, crudContext);
        }

        return crudContext == CONTEXT_NONE ? null : crudContext;
    }

    /**
     * Returns null when row security is disabled by the attribute or the entity has no MetaEntity
     * extension. For relation access, the parent entity's rule is resolved first. If the parent
     * has a rule but the child does not, a child context with no rule is built that reuses the
     * parent's handler. The request's parent id is then attached.
     */
    protected RowSecurityContext getRowSecurity(CrudContextImpl cci) {
        ModelExecutionContext context = cci.getExecutionContext();

        if(Boolean.TRUE == context.getAttribute(MetaRowSecurity.ROW_SECURITY_DISABLED_ATTR)) {
            return null;
        }

        MetaEntity entity = context.getEntityMapping().getExtension(MetaEntity.class);
        if(null != entity) {
            RowSecurityContextImpl parentContext = null;
            CrudRelation relation = cci.getRelation();

            //Resolve the parent row security
            if(null != relation) {
                parentContext = getRowSecurityContext(cci, relation.getEntity(), relation.getEntityMapping());
            }

            //Resolve the current row security.
            RowSecurityContextImpl current = getRowSecurityContext(cci, entity, context.getEntityMapping());

            //Resolve the relation parent row security by inverse relation.
            if(null != parentContext){
                if(null == current){
                    RowSecurityEntity rse = new SimpleRowSecurityEntity(entity, context.getEntityMapping());
                    current = new RowSecurityContextImpl(cci, rse, null, parentContext.getHandler());
                }

                current.setParentContext(parentContext);
                current.setParentId(cci.getParentId());
            }else {
                //将设置了父行安全规则的拓展到父实体中。
                if (null != current && null != current.getRule().getResolvedParent()) {
                    MetaRowSecurityRule.Parent parent = current.getRule().getResolvedParent();
                    MetaEntity parentEntity = parent.getEntity();
                    // Without a relation, a parent declared by the current rule gets its own
                    // context; its mapping is looked up by entity name in the ORM metadata, and
                    // nothing is attached if no rule matches for that parent.
                    EntityMapping parentMapping = context.getDao().getOrmContext().getMetadata().getEntityMapping(parentEntity.getName());

                    parentContext = getRowSecurityContext(cci, parentEntity, parentMapping);
                    if (null != parentContext) {
                        current.setParentContext(parentContext);
                    }
                }
            }

            if(null != current) {
                // Set whether or not a relation exists; the value is null when the request is not
                // a relation access.
                current.setRelation(relation);
            }

            return current;
        }

        return null;
    }

    /**
     * Returns null when the entity is null or no enabled rule matches; otherwise the context holds
     * the rule and the handler bean resolved from it.
     */
    protected RowSecurityContextImpl getRowSecurityContext(CrudContextImpl cci, MetaEntity entity, EntityMapping em) {
        RowSecurityContextImpl rowSecurityContext = null;
        if(null != entity) {
            MetaRowSecurityRule rowSecurity = resolveRowSecurity(cci.getExecutionContext(), entity);

            if(null != rowSecurity) {
                //创建安全实体和安全对话实例
                RowSecurityEntity rowSecurityEntity = new SimpleRowSecurityEntity(entity, em);
                RowSecurityHandler handler = rowSecurity.getResolvedBean();
                rowSecurityContext  = new RowSecurityContextImpl(cci, rowSecurityEntity, rowSecurity, handler);
            }
        }
        return rowSecurityContext;
    }

    /**
     * Rules are checked in the map's iteration order and the first match decides; if that rule is
     * disabled the result is null and later rules are not consulted. Example: rules A (no match),
     * B (match, disabled) and C (match, enabled) give null.
     */
    protected MetaRowSecurityRule resolveRowSecurity(ModelExecutionContext context, MetaEntity entity){
        for(MetaRowSecurityRule rowSecurity : entity.getRowSecurityRules().values()){
            if(matchRowSecurity(rowSecurity)){
                if(!rowSecurity.isEnabled()){
                    //禁用的行安全规则。
                    log.debug("The matched row security '{}' is disabled", rowSecurity.getName());
                    return null;
                }
                return rowSecurity;
            }
        }
        return null;
    }

    protected boolean matchRowSecurity(MetaRowSecurityRule rs) {
        return securityMatcher.match(rs);
    }

    /**
     * Uses the same first-match rule as resolveRowSecurity: a matched but disabled logical delete
     * yields null, even when a later rule would also match.
     */
    protected MetaLogicalDelete resolveLogicalDelete(ModelExecutionContext context, MetaEntity entity) {
        for(MetaLogicalDelete rule : entity.getLogicalDeletes().values()) {
            if(matchLogicalDelete(rule)) {
                if(!rule.isEnabled()) {
                    log.debug("The matched rule of logical delete '{}' is disabled", rule.getName());
                    return null;
                }else{
                    return rule;
                }
            }
        }
        return null;
    }

    protected boolean matchLogicalDelete(MetaLogicalDelete delete) {
        return securityMatcher.match(delete);
    }

    /**
     * Sentinel with no execution context, API or entity, used only for identity checks in
     * getCrudContext; with a null execution context the constructor skips the relation lookup.
     */
    private final CrudContextImpl CONTEXT_NONE = new CrudContextImpl(null, null, null);

    /**
     * Marks "no logical delete" in CrudContextImpl so that resolution runs only once per context.
     */
    private final MetaLogicalDelete LOGICAL_DELETE_NONE = new MetaLogicalDelete();

    /**
     * Per-execution state shared by the hooks. The relation and parent id come from the current
     * action at construction, the top entity is set afterwards through setTopEntityInfo, and row
     * security and logical delete are resolved on first use.
     */
    protected class CrudContextImpl extends CrudContextBase implements LogicalDeleteContext {

        private CrudRelation         relation;
        private MetaEntity           parentEntity;
        private Object               parentId;
        private RowSecurityContext   rowSecurity;
        private MetaLogicalDelete    logicalDelete;
        private MetaEntity           topEntity;
        private Object               topEntityId;

        public CrudContextImpl(ModelExecutionContext ec, MetaApi api, MetaEntity entity) {
            super(ec, api, entity);

            if(null != ec) {
                ActionParams actionParams = ec.getActionParams();
                if(null != actionParams) {
                    relation = actionParams.getContext().getAction().getExtension(CrudRelation.class);
                    if(null != relation) {
                        parentEntity = relation.getEntity();
                        // The join field name is also the path variable placed in CrudRelation's
                        // full path, so for a path like /users/{id}/roles the parent id is the
                        // value of id.
                        parentId = actionParams.get(relation.getJoinFieldName());
                    }
                }
            }
        }

        @Override
        public CrudRelation getRelation() {
            return relation;
        }

        @Override
        public MetaEntity getParentEntity() {
            return parentEntity;
        }

        @Override
        public Object getParentId() {
            return parentId;
        }

        @Override
        public RowSecurityContext getRowSecurity() {
            // Resolution runs once; NONE records that no row security applies, so later calls
            // return null without resolving again.
            if(null == rowSecurity) {
                rowSecurity = CrudModelInterceptor.this.getRowSecurity(this);
                if(null == rowSecurity) {
                    rowSecurity = RowSecurityContextImpl.NONE;
                }
            }
            return rowSecurity == RowSecurityContextImpl.NONE ? null : rowSecurity;
        }

        public boolean hasLogicalDelete() {
            return null != getLogicalDelete();
        }

        @Override
        public MetaLogicalDelete getLogicalDelete() {
            if(null == logicalDelete) {
                logicalDelete = CrudModelInterceptor.this.resolveLogicalDelete(ec, entity);
                if(null == logicalDelete) {
                    logicalDelete = LOGICAL_DELETE_NONE;
                }
            }
            return logicalDelete == LOGICAL_DELETE_NONE ? null : logicalDelete;
        }

        public LogicalDeleteHandler getLogicalDeleteHandler() {
            // hasLogicalDelete is called first so the lazily resolved logicalDelete field is
            // filled before it is read; the resolved handler is then cast to LogicalDeleteHandler.
            return hasLogicalDelete() ? ((LogicalDeleteHandler)logicalDelete.getResolvedHandler()) : null;
        }

        @Override
        public MetaEntity getTopEntity() {
            return topEntity;
        }

        @Override
        public Object getTopEntityId() {
            return topEntityId;
        }

        @Override
        public void setTopEntityInfo(MetaEntity topEntity, Object topEntityId) {
            this.topEntity = topEntity;
            this.topEntityId = topEntityId;
        }
    }////////end of class CrudContextImpl
}
