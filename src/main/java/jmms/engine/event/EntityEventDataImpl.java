/*
 * Holds the data of an entity event. It is built either from a record, whose id is read through
 * its entity mapping, or from a bare id, in which case getRecord returns null.
 */
package jmms.engine.event;

import leap.orm.mapping.Mappings;
import leap.orm.value.EntityWrapper;

public class EntityEventDataImpl implements EntityEventData {

    protected final Object        id;
    protected final EntityWrapper record;

    public EntityEventDataImpl(EntityWrapper record) {
        this.record = record;
        this.id = Mappings.getId(record.getEntityMapping(), record);
    }

    public EntityEventDataImpl(Object id) {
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
