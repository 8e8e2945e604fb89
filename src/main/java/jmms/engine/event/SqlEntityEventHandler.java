/*
 * Runs one configured SQL update per single-row event through the event's own DAO, using the row's
 * id and record values as named parameters. It keeps the default batch method, so batch events
 * throw.
 */
package jmms.engine.event;

import java.util.HashMap;
import java.util.Map;

import jmms.core.model.MetaEntity;

import leap.orm.event.EntityEvent;

public class SqlEntityEventHandler implements EntityEventHandler {

    private final SqlEntityEventHandlerConfig config;

    public SqlEntityEventHandler(SqlEntityEventHandlerConfig config) {
        this.config = config;
    }

    @Override
    public void handleEvent(MetaEntity entity, EntityEvent event, EntityEventRow row) {
        Map<String, Object> params = new HashMap<>();
        // The id is put first and the record's entries after it, so a record field named "id"
        // overrides it.
        params.put("id", row.getId());
        // Delete rows have no record, so for them only the id is bound.
        if (null != row.getRecord()) {
            params.putAll(row.getRecord().toMap());
        }
        event.getDao().executeUpdate(config.getSql(), params);
    }
}
