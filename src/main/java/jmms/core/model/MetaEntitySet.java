/*
 * Keeps two case-insensitive lookups of entities, one keyed by name and one by table.
 */
package jmms.core.model;

import leap.lang.collection.WrappedCaseInsensitiveMap;

import java.util.Map;

/**
 * Entities indexed by name and by table name (both ignoring case).
 */
public class MetaEntitySet {

    protected final Map<String, MetaEntity> entities = WrappedCaseInsensitiveMap.create();
    protected final Map<String, MetaEntity> tables   = WrappedCaseInsensitiveMap.create();

    public void add(MetaEntity entity) {
        // The maps are written independently: re-adding name "a" with a new table still leaves the
        // old entity found under its old table.
        entities.put(entity.getName(), entity);
        tables.put(entity.getTable(), entity);
    }

    /**
     * Returns the backing name map itself, not a copy.
     */
    public Map<String, MetaEntity> all() {
        return entities;
    }

    public MetaEntity getByTable(String table) {
        return tables.get(table);
    }
}
