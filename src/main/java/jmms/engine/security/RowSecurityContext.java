/*
 * Describes, for one entity, the row security in effect during an operation, linked to parent and
 * child contexts for entities reached through relations. Implementations supply the entity, rule,
 * relation, handler, DAO and parent id. Default methods derive the mapping, security, ops perms
 * and rule config from the entity and rule. runInParentContext lets code act on the parent while
 * the parent knows which child called it.
 */
package jmms.engine.security;

import java.util.function.Consumer;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaRowSecurity;
import jmms.core.model.MetaRowSecurityRule;
import jmms.engine.crud.CrudRelation;

import leap.lang.accessor.AttributeAccessor;
import leap.orm.dao.Dao;
import leap.orm.mapping.EntityMapping;

/**
 * Row security context.
 */
public interface RowSecurityContext extends AttributeAccessor {

    MetaEntity getTopEntity();

    Object getTopEntityId();

    RowSecurityContext getParentContext();

    Object getParentId();

    void setParentId(Object parentId);

    MetaApi getApi();

    Dao getDao();

    RowSecurityEntity getEntity();

    default EntityMapping getEntityMapping() {
        return getEntity().getMapping();
    }

    default MetaRowSecurity getSecurity() {
        return getEntity().getMeta().getRowSecurity();
    }

    /**
     * The ops perms of the entity's row security, empty when the entity has none.
     */
    default MetaEntity.Perms getOpsPermsOrEmpty() {
        // Returns a new empty Perms when the entity has no row security, so callers need no null
        // check.
        return null == getSecurity() ? new MetaEntity.Perms() : getSecurity().getOpsPermsOrEmpty();
    }

    MetaRowSecurityRule getRule();

    CrudRelation getRelation();

    RowSecurityHandler getHandler();

    default <T> T getConfig() {
        // Unchecked cast: the caller picks T, such as DefaultRowSecurityConfig for rules resolved
        // by DefaultRowSecurityProvider; a wrong T fails at the caller's assignment.
        return null == getRule() ? null : (T)getRule().getResolvedConfig();
    }

    RowSecurityContext getChildContext();

    void setChildContext(RowSecurityContext childContext);

    /**
     * Runs the given function with the parent context, or returns false if there is no parent context.
     */
    default boolean runInParentContext(Consumer<RowSecurityContext> func) {
        // The child link is set on the parent only while func runs and is cleared in finally, even
        // when func throws.
        RowSecurityContext parent = getParentContext();
        if(null == parent) {
            return false;
        }
        parent.setChildContext(this);
        try{
            func.accept(parent);
        }finally {
            parent.setChildContext(null);
        }
        return true;
    }

}
