/*
 * Presents a load event's rows as EntityEventRows without copying them. The size and the iteration
 * both read straight from the event.
 */
package jmms.engine.event;

import java.util.Iterator;

import leap.orm.event.LoadEntityEvent;

public class QueryEntityEventRows implements EntityEventRows {

    private final LoadEntityEvent event;

    public QueryEntityEventRows(LoadEntityEvent event) {
        this.event = event;
    }

    @Override
    public int size() {
        return event.size();
    }

    @Override
    public Iterator<EntityEventRow> iterator() {
        // Each call starts a fresh iteration over the event, so the rows can be walked more than
        // once.
        Iterator<LoadEntityEvent.Row> iterator = event.iterator();
        return new Iterator<EntityEventRow>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public EntityEventRow next() {
                LoadEntityEvent.Row row = iterator.next();
                // A new EntityRowImpl is built on every next(), so two walks over the rows yield
                // different wrapper objects for the same data.
                return new EntityRowImpl(row.getEntity(), row.getId());
            }
        };
    }
}
