package jmms.engine.security;

import jmms.core.model.MetaEntity;

import leap.orm.mapping.EntityMapping;

/**
 * The entity a row security context works on.
 */
public interface RowSecurityEntity {

    /**
     * SimpleRowSecurityEntity takes the name from the entity's meta.
     */
    String getName();

    MetaEntity getMeta();

    EntityMapping getMapping();
}
