/*
 * Runtime state of one deployed API: its meta model, its route table, its per-protocol parts, and
 * the database, ORM context, dynamic API and swagger document that are set after construction.
 * Only meta and routes are fixed by the constructor; db, ormContext, api and swagger stay null
 * until their setters run, so readers must not assume they are present. updateCurrent assigns this
 * instance to the inherited current field.
 */
package jmms.engine.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jmms.core.Api;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaDataSource;

import leap.core.web.path.PathTemplate;
import leap.db.Db;
import leap.lang.json.JsonObject;
import leap.orm.OrmContext;
import leap.web.api.dyna.DynaApi;
import leap.web.route.Routes;

class ApiImpl extends Api {

    private final MetaApi                    meta;
    private final Routes                     routes;
    /**
     * Keyed by protocol name; adding a protocol whose name is already present replaces the earlier
     * entry.
     */
    private final Map<String, Protocol>      protocols = new HashMap<>();
    /**
     * The orm contexts of the extra data sources, each with the data source created for it.
     */
    private final List<OrmContext>           extraOrmContexts = new ArrayList<>();
          private Db                         db;
          private OrmContext                 ormContext;
          private DynaApi                    api;
          private JsonObject                 swagger;

    public ApiImpl(MetaApi meta, Routes routes) {
        this.meta = meta;
        this.routes = routes;
    }

    /**
     * Makes this instance the value of the inherited current field; nothing else changes.
     */
    void updateCurrent() {
        current = this;
    }

    public Protocol getProtocol(String name) {
        return protocols.get(name);
    }

    public void addProtocol(Protocol protocol) {
        protocols.put(protocol.getName(), protocol);
    }

    public Map<String, Protocol> getProtocols() {
        return protocols;
    }

    public List<OrmContext> getExtraOrmContexts() {
        return extraOrmContexts;
    }

    public Routes getRoutes() {
        return routes;
    }

    @Override
    public MetaApi getMeta() {
        return meta;
    }

    /**
     * Reads the same field as getApi; both return null until setApi has been called.
     */
    public DynaApi getDyna() {
        return api;
    }

    /**
     * Reads through to the meta model on each call, so a data source later set on that model is
     * what this returns.
     */
    public MetaDataSource getMetaDataSource() {
        return meta.getDataSource();
    }

    @Override
    public Db getDb() {
        return db;
    }

    public void setDb(Db db) {
        this.db = db;
    }

    @Override
    public OrmContext getOrmContext() {
        return ormContext;
    }

    public void setOrmContext(OrmContext ormContext) {
        this.ormContext = ormContext;
    }

    public DynaApi getApi() {
        return api;
    }

    public void setApi(DynaApi api) {
        this.api = api;
    }

    public JsonObject getSwagger() {
        return swagger;
    }

    public void setSwagger(JsonObject swagger) {
        this.swagger = swagger;
    }

    /**
     * One protocol's part of the API: the path template it is mounted under, its own routes and
     * its own dynamic API, all fixed at construction. ApiRoutes looks it up by name on each
     * request.
     */
    static class Protocol {

        private final String       name;
        private final PathTemplate pathTemplate;
        private final Routes       routes;
        private final DynaApi      api;

        Protocol(String name, PathTemplate pathTemplate, Routes routes, DynaApi api) {
            this.name = name;
            this.pathTemplate = pathTemplate;
            this.routes = routes;
            this.api = api;
        }

        public String getName() {
            return name;
        }

        public PathTemplate getPathTemplate() {
            return pathTemplate;
        }

        public Routes getRoutes() {
            return routes;
        }

        public DynaApi getApi() {
            return api;
        }
    }

}
