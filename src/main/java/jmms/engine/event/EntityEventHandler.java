/*
 * Receives entity events for a meta entity, one row at a time through handleEvent or as a group
 * through handleBatchEvent.
 */
package jmms.engine.event;

import jmms.core.model.MetaEntity;

import leap.orm.event.EntityEvent;

public interface EntityEventHandler {

    void handleEvent(MetaEntity entity, EntityEvent event, EntityEventRow row);

    /**
     * Implementations that don't override this throw on any batch event, with a message naming
     * their class.
     */
    default void handleBatchEvent(MetaEntity entity, EntityEvent event, EntityEventRows rows) {
        throw new IllegalStateException("Batch event not supported by '" + this.getClass().getSimpleName() + "'");
    }

}
