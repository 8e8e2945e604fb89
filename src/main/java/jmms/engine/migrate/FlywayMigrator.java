/*
 * Builds and runs a Flyway instance for the engine's migration directories. migrate, called by
 * DefaultDbMigrator, gets the instance from createFlyway and, when Flyway's history table is
 * missing, baselines at version 0 before migrating, so a database without history gets one and
 * every versioned script above 0 still runs. createFlyway gathers locations from the configured
 * migration dirs plus classpath db/migration, copies jmms.flyway.* settings, and appends resolvers
 * from every injected FlywayMigrationSupport. The nested callback only logs baseline and migrate
 * progress.
 */
package jmms.engine.migrate;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jmms.core.MetaResource;
import jmms.engine.Config;

import leap.core.AppConfig;
import leap.core.annotation.Inject;
import leap.lang.Strings;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.resource.Resource;
import leap.lang.resource.Resources;
import leap.orm.OrmContext;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.callback.FlywayCallback;
import org.flywaydb.core.api.resolver.MigrationResolver;

public class FlywayMigrator {

    private static final Log log = LogFactory.get(FlywayMigrator.class);

    private @Inject Config cfg;
    private @Inject AppConfig appConfig;
    /**
     * Every registered support is asked for extra resolvers each time a Flyway instance is built.
     */
    private @Inject FlywayMigrationSupport[] supports;

    void migrate(OrmContext oc) {
        Flyway flyway = createFlyway(oc);
        // Null means no migration location exists, so nothing runs.
        if (null != flyway) {
            // Baseline only when the history table is absent; on later runs Flyway continues from
            // the recorded history.
            if (!oc.getDb().checkTableExists(flyway.getTable())) {
                flyway.baseline();
            }
            flyway.migrate();
        }
    }

    protected Flyway createFlyway(OrmContext oc) {
        // Keeps discovery order and drops duplicates, so the same directory found twice is scanned
        // once.
        Set<String> locations = new LinkedHashSet<>();

        for (MetaResource mr : cfg.getDirs(cfg.getMigrationName())) {
            Resource dir = mr.getReal();
            if (null == dir || !dir.exists()) {
                continue;
            }
            // Classpath directories are given as plain classpath paths, others with Flyway's
            // filesystem: prefix, e.g. a dir at /app/migration becomes filesystem:/app/migration.
            if (dir.hasClasspath()) {
                locations.add(dir.getClasspath());
            } else {
                locations.add("filesystem:" + dir.getFilepath());
            }
        }

        // The conventional classpath location is always added when present, in addition to
        // configured dirs.
        Resource cp = Resources.getResource("classpath:db/migration/");
        if (cp.exists()) {
            locations.add("db/migration");
        }

        if (locations.isEmpty()) {
            return null;
        }

        Map<String,String> props = new HashMap<>();
        // Strips the jmms. prefix, so jmms.flyway.table becomes flyway.table, the key form
        // Flyway's configure reads.
        appConfig.getPropertyNames().forEach(name -> {
            if(name.startsWith("jmms.flyway.")) {
                props.put(Strings.removeStart(name, "jmms."), appConfig.getProperty(name));
            }
        });

        Flyway flyway = new Flyway();
        flyway.configure(props);
        // These setters run after configure, so baseline version, callbacks, locations, data
        // source and validation always override any matching jmms.flyway.* property.
        flyway.setBaselineVersion(MigrationVersion.fromVersion("0"));
        flyway.setCallbacks(new FlywayCallback[] { new FlywayMigrateCallback() });
        flyway.setLocations(locations.toArray(new String[0]));
        flyway.setDataSource(oc.getDataSource());
        // Without validation, a changed checksum on an already applied script does not stop
        // migrate.
        flyway.setValidateOnMigrate(false);

        List<MigrationResolver> resolvers = new ArrayList<>();
        for(FlywayMigrationSupport support : supports) {
            List<MigrationResolver> providedResolvers = support.getResolvers(oc, flyway);
            if(null != providedResolvers) {
                resolvers.addAll(providedResolvers);
            }
        }
        // Flyway's resolver setting is changed only when some support supplied resolvers.
        if(!resolvers.isEmpty()) {
            flyway.setResolvers(resolvers.toArray(new MigrationResolver[0]));
        }

        return flyway;
    }

    /**
     * Logs start and end of baseline, of migrate and of each applied migration; the other
     * callbacks do nothing.
     */
    protected static final class FlywayMigrateCallback implements FlywayCallback {

        @Override
        public void beforeBaseline(Connection connection) {
            log.info("Baseline start");
        }

        @Override
        public void afterBaseline(Connection connection) {
            log.info("Baseline end");
        }

        @Override
        public void beforeValidate(Connection connection) {
        }

        @Override
        public void afterValidate(Connection connection) {
        }

        @Override
        public void beforeMigrate(Connection connection) {
            log.info("Migrate start");
        }

        @Override
        public void afterMigrate(Connection connection) {
            log.info("Migrate end");
        }

        @Override
        public void beforeEachMigrate(Connection connection, MigrationInfo info) {
            log.info(" - Migrate '{}' start", info.getDescription());
        }

        @Override
        public void afterEachMigrate(Connection connection, MigrationInfo info) {
            log.info(" - Migrate '{}' end", info.getDescription());
        }

        @Override
        public void beforeClean(Connection connection) {
        }

        @Override
        public void afterClean(Connection connection) {
        }

        @Override
        public void beforeUndo(Connection connection) {
        }

        @Override
        public void beforeEachUndo(Connection connection, MigrationInfo info) {
        }

        @Override
        public void afterEachUndo(Connection connection, MigrationInfo info) {
        }

        @Override
        public void afterUndo(Connection connection) {
        }

        @Override
        public void beforeRepair(Connection connection) {
        }

        @Override
        public void afterRepair(Connection connection) {
        }

        @Override
        public void beforeInfo(Connection connection) {
        }

        @Override
        public void afterInfo(Connection connection) {
        }

    }


}
