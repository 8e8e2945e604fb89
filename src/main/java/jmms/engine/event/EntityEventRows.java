/*
 * An iterable group of event rows that also reports how many it holds, used for batch events.
 */
package jmms.engine.event;

public interface EntityEventRows extends Iterable<EntityEventRow> {

    int size();

}
