package jmms.engine;

import javax.sql.DataSource;

import jmms.core.model.MetaApi;
import jmms.engine.api.ApiDataSourceFactory;
import jmms.engine.api.ApiEngine;
import jmms.engine.api.ApiOrmContextFactory;
import jmms.engine.js.JsEngine;
import jmms.engine.migrate.DbMigrator;
import jmms.engine.oauth2.JwtTokenVerifierEx;
import jmms.engine.oauth2.OAuth2Server;
import jmms.engine.reader.ApiDefReader;

import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.db.DbFactory;
import leap.lang.Exceptions;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.oauth2.webapp.OAuth2Configurator;
import leap.oauth2.webapp.token.TokenVerifier;
import leap.orm.OrmContext;
import leap.web.App;
import leap.web.AppListener;
import leap.web.security.SecurityConfigurator;

/**
 * Starts the app directory once the web app is initialised: loads the app config, reads the meta
 * files and deploys the api.
 */
public class Engine extends EngineBase implements AppListener {

    private static final Log log = LogFactory.get(Engine.class);

    /**
     * The client id used when the app is made a client of the internal oauth2 server.
     */
    static final String INTERNAL_CLIENT_ID = "internal_client_id_auto_configured_by_jmms";

    @Inject
    protected BeanFactory          factory;
    @Inject
    protected Dev                  dev;
    @Inject
    protected Beans                beans;
    @Inject
    protected JsEngine             jsEngine;
    @Inject
    protected Plugins              plugins;
    @Inject
    protected ApiDefReader         apiReader;
    @Inject
    protected ApiEngine            apiEngine;
    @Inject
    protected ApiDataSourceFactory dataSourceFactory;
    @Inject
    protected ApiOrmContextFactory ormContextFactory;
    @Inject
    protected DbMigrator           dbMigrator;
    @Inject
    protected OAuth2Server         oauth2Server;
    @Inject
    protected OAuth2Configurator   oauth2Configurator;
    @Inject
    protected SecurityConfigurator sc;

    /**
     * volatile, because isInitial reads it without the lock that start holds.
     */
    private volatile boolean initial = true;

    /**
     * True until the first start has finished.
     */
    public boolean isInitial() {
        return initial;
    }

    @Override
    public void postAppInit(App app) throws Throwable {
        if(cfg.isAutoStart() && Config.hasAppDirectory()) {
            start();
        }
    }

    /**
     * In dev mode a failure is reported and the app keeps running, so the files can be fixed and
     * reloaded.
     */
    public synchronized void start() {
        try {
            load();
        }catch (RuntimeException e) {
            // Outside dev mode the error propagates and stops the app start.
            if(!cfg.isDev()) {
                throw e;
            }
            dev.onReloadError(e);
        }finally {
            // Cleared even on failure, so the next load reloads the js engine instead of
            // initialising it again.
            initial = false;
        }
    }

    public synchronized void reload() {
        try {
            load();
            dev.onReloadSuccess();
        }catch (RuntimeException e) {
            // Unlike start, reload never throws; every failure is handed to dev.
            dev.onReloadError(e);
        }
    }

    protected void load() {
        configSupport.load();
        // Config was configured before the app config existed, so jmms.* keys of it are applied now.
        factory.configure(cfg, "jmms");
        cfg.onConfigLoaded();

        beans.load();
        log.info("Found {} module(s)", beans.size());

        // The first load initialises the js engine, and every later load reloads it.
        if(initial) {
            try {
                jsEngine.init();
            } catch (Exception e) {
                throw Exceptions.uncheck(e);
            }
        }else {
            jsEngine.reload();
        }

        // This runs only on the first load; later loads rely on the migration done by the deploy.
        if(initial && cfg.isInitDatabaseFirst()) {
            initDatabase();
        }

        // A fresh api on every load, so nothing read by an earlier load survives a reload.
        MetaApi api = new MetaApi();
        apiReader.read(api);

        Context context = new SimpleContext(plugins);
        readMeta(context, api);
        processApi(context, api);
        // Runs after processApi, so it sees the api after every reader's post and complete passes.
        apiReader.postProcessApi(api);

        configureOAuth2();
        if(cfg.isConfigureSecurity()) {
            sc.setEnabled(true);
        }

        apiEngine.deployApi(api);

        // The js engine variables once more: $meta needs the api deployed just now.
        try {
            jsEngine.init();
        } catch (Exception e) {
            throw Exceptions.uncheck(e);
        }
    }

    /**
     * Migrates the db with the entities of the base readers before the full read, so readers that
     * generate entities from the db see the migrated tables. The deploy then skips its migration,
     * see DefaultDbMigrator.
     */
    protected void initDatabase() {
        MetaApi api = new MetaApi();
        apiReader.read(api);
        // Nothing is migrated here when the api has no data source of its own or migration is off.
        if(null == api.getDataSource() || !api.isMigrateDatabase()) {
            return;
        }

        Context context = new SimpleContext(plugins);
        readMetaBase(context, api);
        processApi(context, api);

        // The data source is destroyed in the finally block even when the migration fails.
        DataSource ds = dataSourceFactory.createDataSource(api.getDataSource());
        try {
            OrmContext oc = ormContextFactory.createOrmContext(DbFactory.createInstance(ds), api);
            dbMigrator.migrate(api, oc);
            ormContextFactory.destroyOrmContext(oc);
        }finally {
            dataSourceFactory.destroyDataSource(ds);
        }
    }

    /**
     * When the internal server is enabled and the app has no oauth2 client config, the app is
     * configured as a client of the internal server, and the jwt verifier accepts its tokens.
     */
    protected void configureOAuth2() {
        oauth2Server.configure();
        if(!oauth2Server.isEnabled()) {
            return;
        }

        // An app with its own oauth2 client config keeps it unchanged.
        if(!oauth2Configurator.config().isEnabled()) {
            oauth2Configurator.enable()
                    .setClientId(INTERNAL_CLIENT_ID)
                    .setAuthorizeUrl(oauth2Server.getUrl() + "/oauth2/authorize")
                    .setTokenUrl(oauth2Server.getUrl() + "/oauth2/token")
                    .setTokenInfoUrl(oauth2Server.getUrl() + "/oauth2/tokeninfo")
                    .setPublicKeyUrl(oauth2Server.getUrl() + "/oauth2/publickey");
        }

        TokenVerifier verifier = factory.tryGetBean(TokenVerifier.class, "jwt");
        // Only the extended verifier is updated; any other jwt verifier, or none at all, is left
        // as it is.
        if(verifier instanceof JwtTokenVerifierEx) {
            ((JwtTokenVerifierEx) verifier).update(oauth2Server, oauth2Configurator.config());
        }
    }
}
