/*
 * Hooks a protocol can implement to adjust an API while it is being configured. Every method
 * defaults to doing nothing, and prepare returns the api it was given unchanged.
 */
package jmms.engine.api;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaModel;

import leap.web.api.config.ApiConfigurator;
import leap.web.api.config.model.RestdConfig;
import leap.web.api.meta.ApiMetadataBuilder;
import leap.web.api.meta.model.MApiModelBuilder;

public interface ApiProtocol {

    /**
     * An implementation may return a different MetaApi from the one passed in.
     */
    default MetaApi prepare(ApiContext context, MetaApi api) {
        return api;
    }

    default void preConfigure(ApiContext context, ApiConfigurator c, ApiMetadataBuilder md) {
        
    }

    default void postConfigure(ApiContext context, ApiConfigurator c, ApiMetadataBuilder md) {

    }

    /**
     * Two overloads, one per source kind: plain models here, entities below.
     */
    default void postConvertModel(ApiContext context, MetaModel meta, MApiModelBuilder model) {

    }

    default void postConvertModel(ApiContext context, MetaEntity entity, MApiModelBuilder model) {

    }

    default void postConvertRestd(ApiContext context, RestdConfig rc) {

    }

}
