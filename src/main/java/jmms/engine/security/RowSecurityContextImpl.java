/*
 * Carries the state of one row-security check: the api, dao, entity, rule and handler fixed at
 * construction, plus mutable links that callers set later: the parent and child contexts, the
 * parent id, the relation and the top entity. It is built either from a crud context, which
 * supplies the api, the dao and the top entity, or standalone from an api and a dao, where the top
 * entity comes from setTopEntityInfo. As a map attribute accessor, it also holds free attributes
 * for the handlers.
 */
package jmms.engine.security;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaRowSecurityRule;
import jmms.engine.crud.CrudContextBase;
import jmms.engine.crud.CrudRelation;
import jmms.engine.crud.TopEntityContext;

import leap.lang.accessor.MapAttributeAccessor;
import leap.orm.dao.Dao;

public class RowSecurityContextImpl extends MapAttributeAccessor implements RowSecurityContext, TopEntityContext {

    /**
     * Marks "no row security" where null means "not resolved yet".
     */
    public static final RowSecurityContextImpl NONE = new RowSecurityContextImpl(null, null, null, null, null);

    protected final CrudContextBase     crud;
    protected final MetaApi             api;
    protected final Dao                 dao;
    protected final RowSecurityEntity   entity;
    protected final MetaRowSecurityRule rule;
    protected final RowSecurityHandler  handler;

    protected RowSecurityContext parentContext;
    protected RowSecurityContext childContext;
    protected Object             parentId;
    protected CrudRelation       relation;
    protected MetaEntity         topEntity;
    protected Object             topEntityId;

    /**
     * Api, dao and the top entity are taken from the crud context.
     */
    public RowSecurityContextImpl(CrudContextBase crud, RowSecurityEntity entity, MetaRowSecurityRule rule, RowSecurityHandler handler) {
        this.crud = crud;
        // The crud context must be non-null here, since its api and dao are read at once.
        this.api = crud.getApi();
        this.dao = crud.getDao();
        this.entity = entity;
        this.rule = rule;
        this.handler = handler;
    }

    public RowSecurityContextImpl(MetaApi api, Dao dao, RowSecurityEntity entity, MetaRowSecurityRule rule, RowSecurityHandler handler) {
        // A null crud context makes the top entity getters fall back to the fields set by
        // setTopEntityInfo.
        this.crud = null;
        this.api = api;
        this.dao = dao;
        this.entity = entity;
        this.rule = rule;
        this.handler = handler;
    }

    @Override
    public MetaEntity getTopEntity() {
        // With a crud context, values given to setTopEntityInfo are stored but never returned.
        return null != crud ? crud.getTopEntity() : topEntity;
    }

    @Override
    public Object getTopEntityId() {
        return null != crud ? crud.getTopEntityId() : topEntityId;
    }

    @Override
    public void setTopEntityInfo(MetaEntity topEntity, Object topEntityId) {
        // These values are read only when the context was built without a crud context.
        this.topEntity = topEntity;
        this.topEntityId = topEntityId;
    }

    @Override
    public RowSecurityContext getParentContext() {
        return parentContext;
    }

    /**
     * The parent and child links are not final, so a chain of contexts can be linked after each
     * one is created.
     */
    public void setParentContext(RowSecurityContext parentContext) {
        this.parentContext = parentContext;
    }

    @Override
    public Object getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(Object parentId) {
        this.parentId = parentId;
    }

    @Override
    public MetaApi getApi() {
        return api;
    }

    @Override
    public Dao getDao() {
        return dao;
    }

    @Override
    public RowSecurityEntity getEntity() {
        return entity;
    }

    @Override
    public MetaRowSecurityRule getRule() {
        return rule;
    }

    @Override
    public CrudRelation getRelation() {
        // Null until setRelation is called.
        return relation;
    }

    public void setRelation(CrudRelation relation) {
        this.relation = relation;
    }

    @Override
    public RowSecurityHandler getHandler() {
        return handler;
    }

    @Override
    public RowSecurityContext getChildContext() {
        return childContext;
    }

    @Override
    public void setChildContext(RowSecurityContext childContext) {
        this.childContext = childContext;
    }
}
