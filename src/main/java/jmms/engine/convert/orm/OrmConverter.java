package jmms.engine.convert.orm;

import java.util.List;
import java.util.Map;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityOnEvent;

import leap.orm.OrmContext;
import leap.orm.event.EntityListeners;
import leap.orm.mapping.MappingSchema;
import leap.orm.sql.SqlCommand;

/**
 * Converts the meta api into leap orm mappings and sql commands.
 */
public interface OrmConverter {

    /**
     * Converts the entities of the data source (all entities if the name is empty).
     */
    MappingSchema toMappingSchema(OrmContext oc, MetaApi api, String dataSourceName);

    /**
     * Same data source rule as toMappingSchema. Each key becomes the sql command's key in the orm
     * metadata.
     */
    Map<String, SqlCommand> toSqlCommands(OrmContext oc, MetaApi api, String dataSourceName);

    /**
     * Returns null if there are no events.
     */
    EntityListeners toEntityListeners(MetaEntity entity, Map<String, List<MetaEntityOnEvent>> onEvents);
}
