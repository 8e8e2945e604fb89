/*
 * Prepares the database for an API: it either upgrades the schema to match the ORM metadata or,
 * when creation is enabled, creates it only if none of its tables or sequences exist yet, and then
 * runs migration scripts through the injected Flyway migrator. migrate is the entry point and
 * consults isInitialMigrated first; that method's migrated flag is instance state, so repeated
 * calls during the engine's initial phase do nothing after the first. Upgrade options come from
 * configuration and are copied onto the upgrade command by bean property name. Schema create and
 * upgrade failures are rethrown as DbMigrateException.
 */
package jmms.engine.migrate;

import java.util.List;
import java.util.Map;

import jmms.core.model.MetaApi;
import jmms.engine.Config;
import jmms.engine.Engine;

import leap.core.AppConfig;
import leap.core.annotation.Inject;
import leap.core.config.ConfigUtils;
import leap.db.Db;
import leap.db.change.UnsupportedChangeException;
import leap.db.model.DbSchema;
import leap.db.model.DbSequence;
import leap.db.model.DbTable;
import leap.lang.beans.BeanProperty;
import leap.lang.beans.BeanType;
import leap.lang.convert.Converts;
import leap.lang.exception.NestedSQLException;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.orm.OrmContext;
import leap.orm.command.UpgradeSchemaCommand;

public class DefaultDbMigrator implements DbMigrator {

    private static final Log log = LogFactory.get(DefaultDbMigrator.class);

    private @Inject AppConfig appConfig;
    private @Inject Config cfg;
    private @Inject FlywayMigrator flyway;
    private @Inject Engine engine;

    /**
     * Set on the first migrate call and never reset, so only that first call runs while the engine
     * is in its initial phase.
     */
    private boolean migrated;

    @Override
    public void migrate(MetaApi api, OrmContext oc) {

        if(isInitialMigrated(api, oc)){
            return;
        }

        // Upgrade wins over create: when both flags are on, the schema is only upgraded.
        if (api.isUpgradeSchema()) {
            log.info("Auto upgrade db schema...");
            upgradeSchema(oc);
        } else if (isCreateSchema(api)) {

            List<DbSchema> schemas = oc.getDmo().getDbSchemas();

            // Only the first schema is created below, so more than one is refused.
            if (schemas.size() > 1) {
                log.error("Auto create multi schemas not supported");
                return;
            }

            //checks whether the schema is exists.
            Db db = oc.getDb();
            boolean created = false;
            DbSchema schema = oc.getDmo().getDbSchemas().get(0);



            // Any table that already exists counts as an existing schema, so a partly created
            // schema is left alone rather than recreated.
            for(DbTable table : schema.getTables()){
                if(db.checkTableExists(table)) {
                    log.info("Table '{}' already exists, skip auto create schema", table);
                    created = true;
                }
            }

            // Sequences are checked only when no table was found, since one existing object is
            // enough to skip creation.
            if(!created) {

                for (DbSequence seq : schema.getSequences()) {
                    if (db.checkSequenceExists(seq)) {
                        log.info("Sequence '{}' already exists, skip auto create schema", seq);
                        created = true;
                    }
                }

            }

            if(!created) {
                createSchema(oc, schema);
            }
        }

        // Reached after either schema branch, and also when neither ran, so scripts can run
        // against a schema this method did not touch.
        boolean hasMigration = hasMigration();
        if(!hasMigration){
            log.info("No migration script(s), skip");
            return;
        }

        if(null == flyway){
            log.warn("Flyway not found, can't execute the migration script(s)!!!");
            return;
        }

        flyway.migrate(oc);
    }

    public void createSchema(OrmContext oc, DbSchema schema) {
        try {
            log.info("Auto create db schema start");
            oc.getDb().cmdCreateSchema(schema).execute();
            log.info("Auto create db schema end");
        } catch (UnsupportedChangeException | NestedSQLException e) {
            throw new DbMigrateException("Auto upgrade db schema fail, " + e.getMessage(), e);
        }
    }

    @Override
    public void upgradeSchema(OrmContext oc) {
        try {
            log.info("Auto upgrade db schema start");
            UpgradeSchemaCommand command = oc.getDmo().cmdUpgradeSchema();

            // Options configured under db.schema, keyed by property name of the upgrade command.
            Map<String,Object> opts = ConfigUtils.extractMap(appConfig, "db.schema");
            if(!opts.isEmpty()) {

                //Set options values to the command.
                BeanType bt = BeanType.of(command.getClass());

                // Each value is converted to the matching setter's type; a name with no writable
                // property is only logged, so a typo silently has no effect.
                opts.forEach((name,val) -> {
                    BeanProperty bp = bt.tryGetProperty(name);

                    if(null != bp && bp.hasSetter()){
                        bp.setValue(command,Converts.convert(val,bp.getType(),bp.getGenericType()));
                    }else {
                        log.warn("Unknown db schema option '{}'", name);
                    }
                });
            }


            command.execute();
            log.info("Auto upgrade db schema end");
        } catch (UnsupportedChangeException | NestedSQLException e) {
            throw new DbMigrateException("Auto upgrade db schema fail, " + e.getMessage(), e);
        }
    }

    /**
     * Returns true only on a repeat call while the engine exists and reports its initial phase;
     * every call sets the flag, so outside that phase this always returns false and migration runs
     * again.
     */
    protected boolean isInitialMigrated(MetaApi api, OrmContext oc){
        if(null != engine && engine.isInitial() && migrated){
            return true;
        }

        migrated = true;
        return false;
    }

    protected boolean hasMigration() {
        // True when the migration location holds at least one file of any name or type.
        return cfg.getResources(cfg.getMigrationName(),"**/*.*").length > 0;
    }

    protected boolean isCreateSchema(MetaApi api){
        // An explicit per-API setting overrides the engine default; null means it was not set.
        Boolean b = api.getCreateSchema();
        return null != b ? b : cfg.isDefaultCreateSchema();
    }
}
