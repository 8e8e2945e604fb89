/*
 * Event payload for an entity: its id and, possibly, the entity record.
 */
package jmms.engine.event;

import leap.orm.value.EntityWrapper;

public interface EntityEventData {

    Object getId();

    EntityWrapper getRecord();
}
