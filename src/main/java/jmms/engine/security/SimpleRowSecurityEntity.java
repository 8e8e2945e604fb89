/*
 * Pairs an entity's meta with its ORM mapping for row security; getName reads the name from the
 * meta, so the meta must be set for it to work.
 */
package jmms.engine.security;

import jmms.core.model.MetaEntity;

import leap.orm.mapping.EntityMapping;

public class SimpleRowSecurityEntity implements RowSecurityEntity {

    protected final MetaEntity    meta;
    protected final EntityMapping mapping;

    public SimpleRowSecurityEntity(MetaEntity meta, EntityMapping mapping) {
        this.meta = meta;
        this.mapping = mapping;
    }

    @Override
    public String getName() {
        return meta.getName();
    }

    @Override
    public MetaEntity getMeta() {
        return meta;
    }

    @Override
    public EntityMapping getMapping() {
        return mapping;
    }
}
