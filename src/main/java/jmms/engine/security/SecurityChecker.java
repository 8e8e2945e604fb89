/*
 * Declares lookups of an entity's securities by name, by meta, or for a given authentication or
 * request, and checks of operations and permission scopes.
 */
package jmms.engine.security;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaOperation;

import leap.core.security.Authentication;
import leap.web.Request;

/**
 * Checks the permissions of the current (or a given) authentication.
 */
public interface SecurityChecker {

    EntitySecurities ofEntity(String entityName);

    EntitySecurities ofEntity(MetaEntity entity);

    EntitySecurities ofEntity(MetaEntity entity, Authentication authc);

    /**
     * A null request passes a null authentication on to the authentication overload.
     */
    default EntitySecurities ofEntity(MetaEntity entity, Request request) {
        return ofEntity(entity, null == request ? null : request.getAuthentication());
    }

    boolean hasOperation(String method, String path);

    boolean hasOperation(MetaOperation op, Authentication authc);

    boolean hasPermission(String[] scopes, String[] current);

    boolean hasPermission(String... scopes);

    boolean hasPermission(String[] scopes, Authentication authc);
}
