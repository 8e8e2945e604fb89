/*
 * One row of an entity event: its id and the entity record wrapper, which may be null.
 */
package jmms.engine.event;

import leap.orm.value.EntityWrapper;

public interface EntityEventRow {

    Object getId();

    EntityWrapper getRecord();

}
