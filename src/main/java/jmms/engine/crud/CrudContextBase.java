/*
 * Holds the execution context, API and entity passed at construction, and leaves relation, parent,
 * row security and top-entity lookups to subclasses. isRelation is derived from getRelation, so a
 * subclass counts as a relation just by returning a non-null relation. Action params are read from
 * the execution context on each call.
 */
package jmms.engine.crud;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.engine.security.RowSecurityContext;

import leap.web.action.ActionParams;
import leap.web.api.orm.ModelExecutionContext;

public abstract class CrudContextBase implements CrudContext, TopEntityContext {

    protected final ModelExecutionContext ec;
    protected final MetaApi               api;
    protected final MetaEntity            entity;

    public CrudContextBase(ModelExecutionContext ec, MetaApi api, MetaEntity entity) {
        this.ec     = ec;
        this.api    = api;
        this.entity = entity;
    }

    @Override
    public MetaApi getApi() {
        return api;
    }

    @Override
    public MetaEntity getEntity() {
        return entity;
    }

    @Override
    public ModelExecutionContext getExecutionContext() {
        return ec;
    }

    public ActionParams getActionParams() {
        return ec.getActionParams();
    }

    /**
     * True exactly when the subclass returns a non-null relation.
     */
    public boolean isRelation() {
        return null != getRelation();
    }

    public abstract CrudRelation getRelation();

    public abstract MetaEntity getParentEntity();

    public abstract Object getParentId();

    public abstract RowSecurityContext getRowSecurity();

    public abstract MetaEntity getTopEntity();

    public abstract Object getTopEntityId();

}
