package jmms.engine;

import jmms.core.MetaResource;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;

import leap.lang.resource.Resource;
import leap.orm.OrmContext;
import leap.orm.mapping.EntityMappingBuilder;
import leap.web.api.meta.model.MApiModelBuilder;

/**
 * An engine extension, loaded by {@link leap.lang.Factory} (see {@link Plugins}).
 */
public interface Plugin {

    /**
     * Returns true if the plugin read the entity file, so the entity reader skips it.
     */
    default boolean readEntity(Context context, MetaApi api, MetaResource resource) {
        // The first plugin that returns true stops the loop, so later plugins are never asked.
        return false;
    }

    /**
     * Same contract for a plain resource: true means the plugin handled the file.
     */
    default boolean readEntity(Context context, MetaApi api, Resource resource) {
        return false;
    }

    default void postReadEntities(Context context, MetaApi api) {

    }

    default void preConvertEntity(OrmContext oc, MetaApi api, MetaEntity entity) {

    }

    /**
     * Gets the mapping builder, so a plugin can change the orm mapping of the entity.
     */
    default void postMappingEntity(OrmContext oc, MetaApi api, MetaEntity entity, EntityMappingBuilder em) {

    }

    default void postConvertApiModel(OrmContext oc, MetaApi api, MetaEntity entity, MApiModelBuilder model) {

    }
}
