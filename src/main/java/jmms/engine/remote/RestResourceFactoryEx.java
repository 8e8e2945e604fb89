/*
 * Makes the default factory's resource creation return RestResourceEx instances, configured with
 * the inherited http client and token fetcher and the endpoint from the resource info.
 */
package jmms.engine.remote;

import leap.orm.OrmContext;
import leap.orm.mapping.EntityMapping;
import leap.web.api.remote.DefaultRestResourceFactory;
import leap.web.api.remote.RestResource;

/**
 * Creates {@link RestResourceEx} resources, which add the calc operation.
 */
public class RestResourceFactoryEx extends DefaultRestResourceFactory {

    @Override
    protected RestResource doCreateResource(OrmContext context, EntityMapping em, RestResourceInfo info) {
        // The entity mapping is given to the resource at construction, while the client, fetcher
        // and endpoint are set after it.
        RestResourceEx restResource = new RestResourceEx(em);
        restResource.setHttpClient(httpClient);
        restResource.setTokenFetcher(tokenFetcher);
        restResource.setEndpoint(info.getEndpoint());
        return restResource;
    }
}
