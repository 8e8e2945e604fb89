/*
 * Decides whether an authentication may call an API operation or run create, update, delete, find
 * and query on an entity. It compares the required scopes with the authentication's scopes through
 * the permission manager. preCreateApi stores the API, and the lookups by entity name and by
 * method and path use it. Client-only authentications are checked against client scopes or client
 * perms. Every other case, including a missing authentication, is checked against user scopes or
 * user perms. A null or empty requirement always passes.
 */
package jmms.engine.security;

import jmms.core.ApiListener;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaOperation;
import jmms.core.model.MetaSecurity;

import leap.core.annotation.Inject;
import leap.core.security.Authentication;
import leap.lang.Arrays2;
import leap.orm.OrmContext;
import leap.web.Request;
import leap.web.route.Routes;
import leap.web.security.permission.PermissionManager;

/**
 * Default implementation of {@link SecurityChecker}.
 */
public class DefaultSecurityChecker implements SecurityChecker, ApiListener {

    @Inject
    protected PermissionManager pm;

    /**
     * Set in preCreateApi; the name- and path-based lookups need it.
     */
    protected MetaApi api;

    @Override
    public void preCreateApi(MetaApi api, OrmContext oc, Routes routes) {
        this.api = api;
    }

    @Override
    public EntitySecurities ofEntity(String entityName) {
        return ofEntity(api.mustGetEntity(entityName));
    }

    @Override
    public EntitySecurities ofEntity(MetaEntity entity) {
        return ofEntity(entity, Request.current());
    }

    @Override
    public EntitySecurities ofEntity(MetaEntity entity, Authentication authc) {
        // Without an authentication, user perms are paired with null scopes, so only actions with
        // empty required scopes are sure to pass.
        if(null == authc) {
            return new EntitySecuritiesImpl(entity, entity.getUserPermsOrEmpty(), null);
        }else{
            MetaEntity.Perms perms = authc.isClientOnly() ? entity.getClientPermsOrEmpty() : entity.getUserPermsOrEmpty();
            return new EntitySecuritiesImpl(entity, perms, authc.getScopes());
        }
    }

    @Override
    public boolean hasOperation(String method, String path) {
        return hasOperation(api.mustGetOperation(method, path), Request.current().getAuthentication());
    }

    @Override
    public boolean hasPermission(String[] scopes, String[] current) {
        // A null or empty requirement passes without consulting the permission manager.
        if(Arrays2.isEmpty(scopes)){
            return true;
        }
        return pm.checkPermissionImplies(scopes, current);
    }

    @Override
    public boolean hasOperation(MetaOperation op, Authentication authc) {
        // Stays null when the operation has no security, which hasPermission treats as allowed.
        String[] expected = null;

        MetaSecurity security = op.getSecurity();
        if(null != security) {
            if(null != authc && authc.isClientOnly()) {
                expected = security.getClientScopes();
            }else{
                expected = security.getUserScopes();
            }
        }

        return hasPermission(expected, null == authc ? null : authc.getScopes());
    }

    @Override
    public boolean hasPermission(String ... scopes) {
        return hasPermission(scopes, Request.current().getAuthentication());
    }

    @Override
    public boolean hasPermission(String[] scopes, Authentication authc) {
        return hasPermission(scopes, null == authc ? null : authc.getScopes());
    }

    /**
     * Holds the perms and scopes chosen by ofEntity; each can method checks its action's required
     * scope against those scopes.
     */
    protected final class EntitySecuritiesImpl implements EntitySecurities {

        protected final MetaEntity           entity;
        protected final MetaEntity.Perms perms;
        protected final String[]             scopes;

        public EntitySecuritiesImpl(MetaEntity entity, MetaEntity.Perms perms, String[] scopes) {
            this.entity = entity;
            this.perms  = perms;
            this.scopes = scopes;
        }

        @Override
        public boolean canCreate() {
            return hasPermission(perms.getCreateScope(), scopes);
        }

        @Override
        public boolean canUpdate() {
            return hasPermission(perms.getUpdateScope(), scopes);
        }

        @Override
        public boolean canDelete() {
            return hasPermission(perms.getDeleteScope(), scopes);
        }

        @Override
        public boolean canFind() {
            return hasPermission(perms.getFindScope(), scopes);
        }

        @Override
        public boolean canQuery() {
            return hasPermission(perms.getQueryScope(), scopes);
        }
    }

}
