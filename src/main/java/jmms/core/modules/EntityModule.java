package jmms.core.modules;

import java.util.List;
import java.util.Map;

import leap.core.value.Record;
import leap.orm.dao.Dao;
import leap.orm.mapping.EntityMapping;

/**
 * The module of one entity in scripts: the records of its table by id.
 */
public class EntityModule {

    /**
     * Every method works on the table of this one mapping through this dao.
     */
    private final Dao           dao;
    private final EntityMapping em;

    public EntityModule(Dao dao, EntityMapping em) {
        this.dao = dao;
        this.em  = em;
    }

    /**
     * Returns null when not found.
     */
    public Record find(Object id) {
        return dao.findOrNull(em, id);
    }

    public List<Record> findAll() {
        // Goes by the entity's name rather than the mapping itself, as the other methods do, and
        // returns every record with no paging.
        return dao.findAll(em.getEntityName());
    }

    public long count() {
        return dao.count(em);
    }

    public int create(Map<String, Object> record) {
        return dao.insert(em, record);
    }

    public int update(Object id, Map<String, Object> fields) {
        return dao.update(em, id, fields);
    }

    public int delete(Object id) {
        return dao.delete(em, id);
    }
}
