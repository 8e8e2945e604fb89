/*
 * Turns a MetaApi into a running api. deployApi picks or creates a db and builds the primary orm
 * context plus one per extra data source, migrating them if asked. It notifies listeners around
 * api creation, builds one DynaApi per protocol, then points the routes at the new api and
 * destroys the old one. The routes, their base path, the deployed api and its own data source are
 * shared across calls; both public methods are synchronized on them. A failed build releases only
 * a newly created data source and the extra contexts, and the previous api keeps serving.
 */
package jmms.engine.api;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.sql.DataSource;

import jmms.core.ApiListener;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaApiKey;
import jmms.engine.migrate.DbMigrator;

import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.core.i18n.MessageSource;
import leap.core.web.path.PathTemplate;
import leap.core.web.path.PathTemplateFactory;
import leap.db.Db;
import leap.db.DbFactory;
import leap.lang.Strings;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.orm.OrmContext;
import leap.orm.OrmRegistry;
import leap.web.App;
import leap.web.api.dyna.DynaApi;
import leap.web.route.RouteManager;
import leap.web.route.Routes;

/**
 * Deploys one api at a time. A redeploy builds the new api completely, switches the routes to it
 * and then destroys the old one.
 */
public class DefaultApiEngine implements ApiEngine {

    private static final Log log = LogFactory.get(DefaultApiEngine.class);

    @Inject
    protected App                  app;
    @Inject
    protected BeanFactory          factory;
    @Inject
    protected RouteManager         routeManager;
    @Inject
    protected PathTemplateFactory  pathTemplateFactory;
    @Inject
    protected OrmRegistry          ormRegistry;
    @Inject
    protected ApiDataSourceFactory dataSourceFactory;
    @Inject
    protected ApiOrmContextFactory ormContextFactory;
    @Inject
    protected ApiFactory           apiFactory;
    @Inject
    protected DbMigrator           dbMigrator;

    /**
     * Route holder for the base path. It is kept across redeploys with the same base path and
     * rebuilt when the base path changes.
     */
    private ApiRoutes  routes;
    private String     routesBasePath;
    private ApiImpl    deployed;
    /**
     * The data source created for the deployed api, null if it uses a named one.
     */
    private DataSource dataSource;

    @Override
    public synchronized void deployApi(MetaApi meta) throws ApiDeployException {
        log.info("Deploying api '{}' at '{}'", meta.getName(), meta.getBasePath());

        ApiImpl          api       = new ApiImpl(meta, routeManager.createRoutes());
        Set<ApiListener> listeners = listeners(meta);
        DataSource       ds        = null;
        try {
            Db db = null;
            if(null != meta.getDataSource()) {
                // An unchanged data source is kept, so a redeploy keeps its connections.
                if(null != dataSource && !dataSourceFactory.isChanged(deployed.getMetaDataSource(), meta.getDataSource())) {
                    ds = dataSource;
                    db = deployed.getDb();
                }else {
                    ds = dataSourceFactory.createDataSource(meta.getDataSource());
                    db = DbFactory.createInstance(ds);
                }
            }else if(!Strings.isEmpty(meta.getDataSourceName())) {
                // A named data source comes from the orm registry, so ds stays null and it is
                // never destroyed by this engine.
                db = ormRegistry.getContext(meta.getDataSourceName()).getDb();
            }

            // With neither a data source config nor a name, the api has no db, and oc below is
            // null.
            if(null != db) {
                api.setDb(db);
                api.setOrmContext(ormContextFactory.createOrmContext(db, meta));
                if(meta.isMigrateDatabase()) {
                    dbMigrator.migrate(meta, api.getOrmContext());
                }
            }

            // Each configured extra data source gets an orm context of its own, holding the entities
            // bound to it, and their tables when the api migrates.
            meta.getExtraDataSources().forEach((name, mds) -> {
                if(null != mds) {
                    OrmContext extra = ormContextFactory.createOrmContext(DbFactory.createInstance(dataSourceFactory.createDataSource(mds)), meta, name);
                    api.getExtraOrmContexts().add(extra);
                    if(meta.isMigrateDatabase()) {
                        dbMigrator.upgradeSchema(extra);
                    }
                }
            });

            OrmContext oc = api.getOrmContext();
            listeners.forEach(l -> l.preCreateApi(meta, oc, api.getRoutes()));
            api.setApi(apiFactory.createApi(new ApiContextImpl(meta, null, api.getRoutes(), oc)));
            listeners.forEach(l -> l.postCreateApi(meta, oc, api.getApi()));

            // Each protocol gets its own routes and DynaApi over the same primary orm context, and
            // is matched under its own base path template.
            meta.getProtocols().forEach((name, mp) -> {
                Routes  protocolRoutes = routeManager.createRoutes();
                DynaApi dyna           = apiFactory.createApi(new ApiContextImpl(meta, mp, protocolRoutes, oc));
                api.addProtocol(new ApiImpl.Protocol(name, pathTemplate(mp.getBasePath()), protocolRoutes, dyna));
            });
        }catch (RuntimeException e) {
            // Only a data source created in this call is destroyed; a reused one still serves the
            // deployed api.
            if(null != ds && ds != dataSource) {
                dataSourceFactory.destroyDataSource(ds);
            }
            destroyExtra(api);
            // Errors are wrapped once: an ApiDeployException from deeper code passes through
            // unchanged.
            if(e instanceof ApiDeployException) {
                throw e;
            }
            throw new ApiDeployException("Error deploying api '" + meta.getName() + "', " + e.getMessage(), e);
        }

        // Routes are created on first deploy and replaced only when the base path changes. For
        // example, moving from '/api' to '/v2' removes the old routes first; otherwise the
        // existing holder simply accepts the new api.
        if(null == routes || !routesBasePath.equals(meta.getBasePath())) {
            if(null != routes) {
                routes.remove();
            }
            routes         = new ApiRoutes(app, meta.getBasePath(), pathTemplate(meta.getBasePath()));
            routesBasePath = meta.getBasePath();
        }
        // The switch happens only after the whole build succeeded, so the routes never point at a
        // half-built api.
        api.updateCurrent();
        routes.accept(api);

        ApiImpl    old   = deployed;
        DataSource oldDs = dataSource;
        deployed   = api;
        dataSource = ds;

        listeners.forEach(l -> l.postDeployApi(api));

        if(null != old) {
            // When the data source was reused, oldDs equals ds, so null is passed and the
            // connections live on with the new api.
            destroy(old, oldDs == ds ? null : oldDs);
        }
    }

    /**
     * MetaApiKey holds nothing to select by, and this engine holds one api, so that one is
     * destroyed.
     */
    @Override
    public synchronized void destroyApi(MetaApiKey key) {
        // Does nothing when no api is deployed; otherwise the routes are removed before the api's
        // resources are destroyed.
        if(null != deployed) {
            routes.remove();
            routes = null;
            destroy(deployed, dataSource);
            deployed   = null;
            dataSource = null;
        }
    }

    /**
     * A null ds is not owned here and is left open. The primary orm context is destroyed once,
     * even though the protocol apis share it.
     */
    protected void destroy(ApiImpl api, DataSource ds) {
        apiFactory.destroyApi(api.getApi());
        api.getProtocols().values().forEach(p -> apiFactory.destroyApi(p.getApi()));
        if(null != api.getOrmContext()) {
            ormContextFactory.destroyOrmContext(api.getOrmContext());
        }
        if(null != ds) {
            dataSourceFactory.destroyDataSource(ds);
        }
        destroyExtra(api);
    }

    protected void destroyExtra(ApiImpl api) {
        // Each extra orm context owns the data source created for it in deployApi, so both are
        // destroyed together.
        api.getExtraOrmContexts().forEach(oc -> {
            ormContextFactory.destroyOrmContext(oc);
            dataSourceFactory.destroyDataSource(oc.getDataSource());
        });
    }

    /**
     * The listener beans, the MessageSource (a bean-proxy is not found by type) and the api's
     * resolved beans that listen, e.g. query interceptors created by the readers.
     */
    protected Set<ApiListener> listeners(MetaApi meta) {
        // A LinkedHashSet keeps bean order and drops a listener found twice, e.g. a resolved bean
        // that is also a registered ApiListener bean.
        Set<ApiListener> listeners = new LinkedHashSet<>(factory.getBeans(ApiListener.class));

        MessageSource ms = factory.tryGetBean(MessageSource.class);
        if(ms instanceof ApiListener) {
            listeners.add((ApiListener) ms);
        }

        for(Object bean : meta.getResolvedBeans()) {
            if(bean instanceof ApiListener) {
                listeners.add((ApiListener) bean);
            }
        }
        return listeners;
    }

    protected PathTemplate pathTemplate(String basePath) {
        // The root path '/' is emptied to avoid a double slash: '/' gives '/{path:.*}' and '/api'
        // gives '/api/{path:.*}'.
        return pathTemplateFactory.createPathTemplate(("/".equals(basePath) ? "" : basePath) + "/{path:.*}");
    }
}
