/*
 * Immutable holder pairing an entity id with its record wrapper. Its three constructors cover a
 * record whose id is read from itself, a record with a separately given id, and an id with no
 * record.
 */
package jmms.engine.event;

import leap.orm.mapping.Mappings;
import leap.orm.value.EntityWrapper;

public class EntityRowImpl implements EntityEventRow {

    protected final Object id;
    protected final EntityWrapper record;

    public EntityRowImpl(EntityWrapper record) {
        this.record = record;
        // The id is read through the record's own entity mapping, so it reflects whatever key
        // values the record holds at construction.
        this.id = Mappings.getId(record.getEntityMapping(), record);
    }

    public EntityRowImpl(EntityWrapper record, Object id) {
        this.record = record;
        this.id = id;
    }

    /**
     * Here the record stays null, so anyone calling getRecord on such a row gets null.
     */
    public EntityRowImpl(Object id) {
        this.id = id;
        this.record = null;
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public EntityWrapper getRecord() {
        return record;
    }
}
