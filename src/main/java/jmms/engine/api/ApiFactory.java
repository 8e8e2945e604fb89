/*
 * Builds a dynamic API from a deployment context and releases one.
 */
package jmms.engine.api;

import leap.web.api.dyna.DynaApi;

public interface ApiFactory {
    DynaApi createApi(ApiContext context) throws ApiDeployException;

    void destroyApi(DynaApi api) ;
}
