/*
 * Fills a MetaApi with defaults and settings taken from the app config, and later resolves entity
 * flags, permission scopes, protocols and securities. read() copies "api.*" values into empty api
 * properties and applies fallbacks for name, version and base path. It then checks the generate
 * names, and chooses or builds the main data source from "db.*". It also collects "<name>.db.*"
 * extra data sources, loads "services.*", and sets security and scheme defaults plus multi-tenant
 * filters. postProcessApi() acts only on entities, operations and protocols already in the model,
 * so it has effect once they have been read.
 */
package jmms.engine.reader;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaDataSource;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaMultiTenant;
import jmms.core.model.MetaScope;
import jmms.core.model.MetaSecurity;
import jmms.core.model.MetaSecurityAuth;
import jmms.core.model.MetaService;
import jmms.core.parser.GensParser;
import jmms.engine.ConfigUtils;
import jmms.engine.api.ApiProtocol;
import jmms.engine.config.Dbms;
import jmms.engine.config.DbmsConfig;
import jmms.engine.security.SecurityUtils;
import jmms.engine.tenant.AuthcTenantResolver;
import jmms.engine.tenant.TenantContext;
import jmms.engine.tenant.TenantResolver;

import leap.core.AppConfig;
import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.core.validation.BeanValidator;
import leap.lang.Arrays2;
import leap.lang.Objects2;
import leap.lang.Strings;
import leap.lang.beans.BeanProperty;
import leap.lang.beans.BeanType;
import leap.lang.collection.SimpleCaseInsensitiveMap;
import leap.lang.convert.Converts;
import leap.lang.expression.AbstractExpression;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.path.Paths;
import leap.orm.OrmContext;
import leap.orm.OrmRegistry;
import leap.web.api.restd.CrudOperation;

public class ApiDefReader {
    private static final Log log = LogFactory.get(ApiDefReader.class);

    @Inject
    private       AppConfig          config;
    @Inject
    private       BeanFactory        factory;
    @Inject
    private       BeanValidator      validator;
    @Inject
    private       DbmsConfig         dbmsc;
    @Inject
    private       OrmRegistry        ormRegistry;
    @Inject
    private       AppConfReader      confReader;
    /**
     * Checked for null before each use; processMultiTenant falls back to an AuthcTenantResolver
     * built per api when it is absent.
     */
    @Inject
    private       TenantResolver     tenantResolver;

    public void read(MetaApi api) {
        BeanType bt = BeanType.of(MetaApi.class);
        Map<String, Object> base = ConfigUtils.extractMap(config, "api");
        // Only keys that match a MetaApi property are used, and only when that property is still
        // empty, so values already set on the api win over config; e.g. an api basePath "/v1" is
        // kept even if config has api.basePath.
        base.forEach((k, v) -> {
            BeanProperty bp = bt.tryGetProperty(k, true);
            if (null != bp) {
                Object value = bp.getValue(api);
                if (Objects2.isEmpty(value)) {
                    bp.setValue(api, Converts.convert(v, bp.getType(), bp.getGenericType()));
                }
            }
        });

        if (Strings.isEmpty(api.getName())) {
            api.setName("Api");
        }
        if (null == api.getVersion()) {
            api.setVersion("");
        }
        if (Strings.isEmpty(api.getBasePath())) {
            api.setBasePath("/");
        }
        // Every name GensParser puts in others must name a CrudOperation bean, otherwise reading
        // fails with "Unsupported operation".
        if (!Strings.isEmpty(api.getGenerates())) {
            api.setGens(GensParser.parse(api.getGenerates()));

            for (String name : api.getGens().getOthers()) {
                if (null == factory.tryGetBean(CrudOperation.class, name)) {
                    throw new IllegalStateException("Unsupported operation '" + name + "'");
                }
            }
        }

        // The migrate, create and upgrade flags are removed from the map so that readDb later sees
        // only connection settings; createSchema is set only when still null, while migrate and
        // upgrade overwrite.
        if (api.getDataSource() == null) {
            Map<String, Object> db = ConfigUtils.extractMap(config, "db");
            Object migrate = db.remove("migrate");
            if (null != migrate) {
                api.setMigrateDatabase(Converts.toBoolean(migrate));
            }
            Object create = db.remove("create");
            if (null != create && null == api.getCreateSchema()) {
                api.setCreateSchema(Converts.toBoolean(create));
            }
            Object upgrade = db.remove("upgrade");
            if (null != upgrade) {
                api.setUpgradeSchema(Converts.toBoolean(upgrade));
            }
            String dbType = (String)db.get("type");
            String jdbcUrl = (String)db.get("jdbcUrl");
            String dataSourceName = (String)db.get("dataSource");
            // Three cases: an explicit dataSource name wins; with neither type nor jdbcUrl the
            // default ORM context is used if one exists; otherwise a db is built from config,
            // which is refused when a "default" ORM context already exists.
            if (!Strings.isEmpty(dataSourceName)) {
                log.info("Use dataSource '{}'", dataSourceName);
                api.setDataSourceName(dataSourceName);
            } else if (Strings.isEmpty(dbType) && Strings.isEmpty(jdbcUrl)) { // no db here.
                if (!ormRegistry.isEmpty()) {
                    log.info("Use default dataSource '{}'", ormRegistry.getDefaultContext().getName());
                    api.setDataSourceName(ormRegistry.getDefaultContext().getName());
                } else {
                    log.info("No dataSource");
                }
            } else { // db defined here
                OrmContext ormContext = ormRegistry.findContext("default");
                if (null != ormContext) {
                    throw new IllegalStateException("A db '" + ormContext.getDb().getDataSourceDescription()
                            + "' already exists, please check your config!");
                }
                api.setDataSource(readDb(db));
                log.info("Use db url '{}', user '{}'", api.getDataSource().getJdbcUrl(), api.getDataSource().getUsername());
            }
        }

        //extra data source names
        Map<String, String> extraDataSourceNames = new SimpleCaseInsensitiveMap<>();
        // Any key with ".db." after a non-empty prefix names an extra data source, e.g.
        // "report.db.jdbcUrl" gives "report"; "db.type" has no ".db." and is skipped. The
        // case-insensitive map folds "Report" and "report" into one name.
        config.getPropertyNames().forEach(k -> {
            int index = k.indexOf(".db.");
            if (index > 0) {
                String name = k.substring(0, index);
                if (!name.isEmpty() && !extraDataSourceNames.containsKey(name)) {
                    extraDataSourceNames.put(name, name);
                }
            }
        });
        if (!extraDataSourceNames.isEmpty()) {
            log.info("Found {} extra data source(s): [{}]", extraDataSourceNames.size(), Strings.join(extraDataSourceNames.values(),','));
            for (String name : extraDataSourceNames.values()) {
                Map<String, Object> db = ConfigUtils.extractMap(config, name + ".db");
                if (!db.isEmpty()) {
                    String dbType = (String)db.get("type");
                    String jdbcUrl  = (String)db.get("jdbcUrl");
                    // A name whose section has neither type nor jdbcUrl is skipped instead of
                    // failing in readDb.
                    if(Strings.isEmpty(dbType) && Strings.isEmpty(jdbcUrl)){
                        continue;
                    }
                    api.getExtraDataSources().put(name,readDb(db));
                }
            }
        }

        Map<String, Object> services = ConfigUtils.extractMap(config, "services");
        // Each service takes its map key as name when it has none, and is validated before being
        // added; a validation failure is rethrown naming the service.
        services.forEach((k, v) -> {
            MetaService service = Converts.convert(v, MetaService.class);
            if (Strings.isEmpty(service.getName())) {
                service.setName(k);
            }
            try {
                validator.validate(service);
            } catch (Exception e) {
                throw new IllegalStateException("Invalid service '" + service.getName() + "', " + e.getMessage(), e);
            }
            api.addService(service);
        });

        if (null == api.getSecurity()) {
            api.setSecurity(new MetaSecurity());
        }
        MetaSecurity security = api.getSecurity();
        // When neither user nor client auth is configured, a user auth built with true is added,
        // so resolved securities are never left without both.
        if (security.getUser() == null && security.getClient() == null) {
            security.setUser(new MetaSecurityAuth(true));
        }

        if (Arrays2.isEmpty(api.getSchemes())) {
            api.setSchemes(new String[]{"http"});
        }

        //multi-tenant
        if (null != api.getMultiTenant() && api.getMultiTenant().isEnabled()) {
            processMultiTenant(api);
        }
    }

    /**
     * With a jdbcUrl the map is converted directly to a MetaDataSource and validated as "db".
     * Otherwise type is removed from the map, must name a Dbms in DbmsConfig, and that Dbms builds
     * the data source from the remaining keys.
     */
    public MetaDataSource readDb(Map db) {
        String jdbcUrl = (String) db.get("jdbcUrl");
        if (!Strings.isEmpty(jdbcUrl)) { //custom db
            MetaDataSource mds = Converts.convert(db, MetaDataSource.class);
            validator.validate("db", mds);
            return mds;
        } else {
            String dbType = (String) db.remove("type");
            if (Strings.isEmpty(dbType)) {
                throw new IllegalStateException("db type must not be empty");
            }

            Dbms dbms = dbmsc.get(dbType);
            if (null == dbms) {
                throw new IllegalStateException("db type '" + dbType + "' not supported!");
            }
            return dbms.createMetaDataSource(db);
        }
    }

    public void postProcessApi(MetaApi api) {
        //entities-$ (disabled and internal entities)
        MetaApi.$Entities $entities = api.get$entities();
        if (null != $entities) {
            if (null != $entities.getDisable()) {
                // Disabled names are removed from the entity map; internal names only flag
                // entities that exist, and unknown names are ignored.
                $entities.getDisable().forEach(api.getEntities()::remove);
            }
            if (null != $entities.getInternal()) {
                $entities.getInternal().forEach(name -> {
                    MetaEntity e = api.getEntity(name);
                    if (null != e) {
                        e.setInternal(true);
                    }
                });
            }
        }

        //permissions
        api.getEntities().values().forEach(e -> {
            if (null != e.getUserPerms()) {
                processPermissions(api, e.getUserPerms().getAllScope());
            }
            if (null != e.getClientPerms()) {
                processPermissions(api, e.getClientPerms().getAllScope());
            }
        });

        api.getOperations().forEach(o -> {
            if (null != o.getSecurity()) {
                if (o.getSecurity().isUserEnabled()) {
                    processPermissions(api, o.getSecurity().getUser().getScopes());
                }
                if (o.getSecurity().isClientEnabled()) {
                    processPermissions(api, o.getSecurity().getClient().getScopes());
                }
            }
        });

        // Collects the normalized base paths, so two protocols whose base paths normalize to the
        // same value are rejected.
        Set<String> paths = new HashSet<>();
        api.getProtocols().forEach((name, meta) -> {
            if (Strings.isEmpty(meta.getBasePath())) {
                throw new IllegalStateException("The 'basePath' must not be empty at protocol");
            }
            if (Strings.equalsIgnoreCase("/", meta.getBasePath())) {
                throw new IllegalStateException("The 'basePath' must not be '/' at protocol");
            }
            String basePath = meta.getBasePath();
            if (!basePath.equals("/")) {
                basePath = Paths.prefixWithAndSuffixWithoutSlash(basePath);
            }
            meta.setBasePath(basePath);
            if (paths.contains(basePath)) {
                throw new IllegalStateException("Duplicated protocol base path '" + basePath + "'");
            }
            paths.add(basePath);

            // The protocol map key must name an ApiProtocol bean, which is attached to the meta
            // for later use.
            ApiProtocol protocol = factory.tryGetBean(ApiProtocol.class, name);
            if (null == protocol) {
                throw new IllegalStateException("Protocol '" + name + "' not exists");
            }

            meta.setProtocolObject(protocol);
        });

        // Runs last so it sees the security defaults set in read().
        api.setResolvedSecurities(SecurityUtils.toSimpleSecurities(api.getSecurity()));
    }

    private void processPermissions(MetaApi api, String[] permissions) {
        if (null == permissions) {
            return;
        }
        for (String name : permissions) {
            if (!api.getScopes().containsKey(name)) {
                MetaScope p = new MetaScope();
                p.setName(name);
                p.setDescription(name);
                api.addScope(p);
            }
        }
    }

    /**
     * Marks the tenant field as filtered and gives it two expressions evaluated later, per call,
     * against the current TenantContext. The authc properties default to tenantId, tenantCode and
     * eCode when none are given.
     */
    private void processMultiTenant(MetaApi api) {
        log.info("Multi-tenant enabled");
        if (null == tenantResolver) {
            log.warn("The tenant resolver must be defined!!!");
        }
        final MetaMultiTenant mt = api.getMultiTenant();
        final MetaMultiTenant.TenantField field = mt.getField();

        String[] authcProperties = mt.getAuthcProperties();
        if (null == authcProperties || authcProperties.length == 0) {
            authcProperties = new String[]{"tenantId", "tenantCode", "eCode"};
        }
        final AuthcTenantResolver authcTenantResolver = new AuthcTenantResolver(authcProperties);

        field.setFiltered(true);
        field.setFilteredIfExpr(new AbstractExpression() {
            @Override
            protected Object eval(Object context, Map<String, Object> vars) {
                // When a resolver exists and reports multi-tenancy disabled, filtering is off;
                // otherwise the TenantContext decides.
                if (null != tenantResolver) {
                    if (!tenantResolver.checkMultiTenantEnabled()) {
                        return false;
                    }
                }
                return TenantContext.get().isEnabled();
            }
        });
        field.setFilteredValueExpr(new AbstractExpression() {
            @Override
            protected Object eval(Object context, Map<String, Object> vars) {
                TenantContext c = TenantContext.get();
                String v = null;
                if (null != tenantResolver) {
                    v = tenantResolver.resolveTenant(c);
                } else {
                    v = authcTenantResolver.resolveTenant(c);
                }
                // When no tenant can be resolved the configured default tenant is used, which may
                // itself be null.
                if (null == v) {
                    v = mt.getDefaultTenant();
                }
                return v;
            }
        });
    }

}
