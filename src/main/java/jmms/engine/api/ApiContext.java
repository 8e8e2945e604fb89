/*
 * Read-only view of what an API is deployed with: its meta model, protocol, routes and ORM
 * context, plus a bag of named attributes.
 */
package jmms.engine.api;

import java.util.Map;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaApiProtocol;

import leap.lang.accessor.AttributeAccessor;
import leap.orm.OrmContext;
import leap.web.route.Routes;

public interface ApiContext extends AttributeAccessor {

    Map<String, Object> getAttributes();

    MetaApi getApi();

    MetaApiProtocol getProtocol();

    Routes getRoutes();

    OrmContext getOrmContext();
}
