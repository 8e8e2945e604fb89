/*
 * Holds the plugin instances created once in the constructor and forwards each engine hook to them
 * in list order. Both readEntity overloads stop at the first plugin that claims the resource and
 * report whether any did; an empty list gives false. The other hooks call every plugin, and an
 * exception thrown by one skips the plugins after it.
 */
package jmms.engine;

import java.util.List;

import jmms.core.MetaResource;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;

import leap.lang.Factory;
import leap.lang.resource.Resource;
import leap.orm.OrmContext;
import leap.orm.mapping.EntityMappingBuilder;
import leap.web.api.meta.model.MApiModelBuilder;

/**
 * Fans every hook out to the {@link Plugin}s. They are loaded with {@link Factory} rather than
 * injected, because the orm engine creates this object with new.
 */
public class Plugins {

    private final List<Plugin> plugins;

    public Plugins() {
        this.plugins = Factory.newInstances(Plugin.class);
    }

    public boolean readEntity(Context context, MetaApi api, MetaResource resource) {
        for(Plugin p : plugins) {
            // Plugins after the first one that returns true are never asked, so list order decides
            // which plugin reads a resource.
            if(p.readEntity(context, api, resource)) {
                return true;
            }
        }
        return false;
    }

    public boolean readEntity(Context context, MetaApi api, Resource resource) {
        for(Plugin p : plugins) {
            if(p.readEntity(context, api, resource)) {
                return true;
            }
        }
        return false;
    }

    public void postReadEntities(Context context, MetaApi api) {
        plugins.forEach(p -> p.postReadEntities(context, api));
    }

    public void preConvertEntity(OrmContext oc, MetaApi api, MetaEntity entity) {
        plugins.forEach(p -> p.preConvertEntity(oc, api, entity));
    }

    public void postMappingEntity(OrmContext oc, MetaApi api, MetaEntity entity, EntityMappingBuilder em) {
        plugins.forEach(p -> p.postMappingEntity(oc, api, entity, em));
    }

    public void postConvertApiModel(OrmContext oc, MetaApi api, MetaEntity entity, MApiModelBuilder model) {
        plugins.forEach(p -> p.postConvertApiModel(oc, api, entity, model));
    }
}
