/*
 * Holds the four deployment inputs, fixed at construction, and takes attribute storage from a
 * map-backed accessor; getAttributes and the other attribute methods are not declared here, so
 * they come from that superclass.
 */
package jmms.engine.api;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaApiProtocol;

import leap.lang.accessor.MapAttributeAccessor;
import leap.orm.OrmContext;
import leap.web.route.Routes;

public class ApiContextImpl extends MapAttributeAccessor implements ApiContext {

    private final MetaApi           api;
    private final MetaApiProtocol   protocol;
    private final Routes            routes;
    private final OrmContext        ormContext;

    /**
     * No argument is checked for null, and each getter returns exactly what was passed here.
     */
    public ApiContextImpl(MetaApi api, MetaApiProtocol protocol, Routes routes, OrmContext ormContext) {
        this.api = api;
        this.protocol = protocol;
        this.routes = routes;
        this.ormContext = ormContext;
    }

    @Override
    public MetaApi getApi() {
        return api;
    }

    @Override
    public MetaApiProtocol getProtocol() {
        return protocol;
    }

    @Override
    public Routes getRoutes() {
        return routes;
    }

    @Override
    public OrmContext getOrmContext() {
        return ormContext;
    }
}
