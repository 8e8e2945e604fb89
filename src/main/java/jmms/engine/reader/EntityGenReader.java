/*
 * Builds entities from database tables when the api asks for generation from the database.
 * readMeta runs generation at most once per Context, guarded by a context attribute.
 * genFromDatabase uses the db of a named ORM context or a temporary data source built from the
 * api's MetaDataSource. It then filters the tables, converts them with DbConverter and marks each
 * entity as generated.
 */
package jmms.engine.reader;

import java.util.ArrayList;
import java.util.List;

import jmms.core.MetaSource;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntitySet;
import jmms.engine.Context;
import jmms.engine.MetaReader;
import jmms.engine.api.ApiDataSourceFactory;
import jmms.engine.convert.db.DbConverter;

import leap.core.annotation.Inject;
import leap.db.Db;
import leap.db.DbFactory;
import leap.db.model.DbTable;
import leap.lang.Arrays2;
import leap.lang.Strings;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.orm.OrmRegistry;

public class EntityGenReader implements MetaReader {
    private static final Log log = LogFactory.get(EntityGenReader.class);

    /**
     * Applied to generated entities only when the api itself has no generates.
     */
    private static String DEFAULT_GENERATES = "find,query";

    @Inject
    protected OrmRegistry         ormRegistry;
    @Inject
    protected ApiDataSourceFactory dsf;

    @Inject
    protected DbConverter tablesConverter;

    @Override
    public boolean isBase() {
        return true;
    }

    @Override
    public void readMeta(MetaSource source, Context context, MetaApi api) {
        String key = "entities_gen_from_db";

        if (null != context.getAttribute(key)) {
            return;
        }

        if (api.isGenFromDatabase()) {
            MetaEntitySet genEntities = genFromDatabase(api);

            log.info("Gen {} entities from database", genEntities.all().size());

            genEntities.all().values().forEach(api::addEntity);
        }
		
		// Set even when generation is off, so later calls with the same Context return at once.
		context.setAttribute(key, true);
    }

    public MetaEntitySet genFromDatabase(MetaApi api) {
        Db db;
        boolean dbCreated = false;

        if (!Strings.isEmpty(api.getDataSourceName())) { //use existed db
            // A named data source must have an ORM context in the registry.
            db = ormRegistry.getContext(api.getDataSourceName()).getDb();
        } else {
            log.info("Create dataSource before generating from database!");

            db = DbFactory.createInstance(dsf.createDataSource(api.getDataSource()));
            dbCreated = true;
        }

        try {
            DbTable[] tables = tables(api, db.getMetadata().getSchema().getTables());
            if (tables.length == 0) {
                return new MetaEntitySet();
            }

            boolean hasGenerates = !Strings.isEmpty(api.getGenerates());

            MetaEntitySet es = tablesConverter.toEntitySet(tables);
            for (MetaEntity e : es.all().values()) {
                e.setGenFromDatabase(true);
                if (!hasGenerates) {
                    e.setGenerates(DEFAULT_GENERATES);
                }
            }

            return es;
        } finally {
            if (dbCreated) {
                log.info("Destroy dataSource after generating from database!");
                dsf.destroyDataSource(db.getDataSource());
            }
        }
    }

    /**
     * A non-empty include list takes precedence and the exclude list is then ignored; names match
     * case-insensitively, e.g. include ["USERS"] keeps table "users".
     */
    protected DbTable[] tables(MetaApi api, DbTable[] tables) {
        if (!Arrays2.isEmpty(api.getGenIncludeTables())) {
            List<DbTable> list = new ArrayList<>();
            for (DbTable table : tables) {
                if (contains(table, api.getGenIncludeTables())) {
                    list.add(table);
                }
            }
            return list.toArray(new DbTable[0]);
        }

        if (!Arrays2.isEmpty(api.getGenExcludeTables())) {
            List<DbTable> list = new ArrayList<>();
            for (DbTable table : tables) {
                if (!contains(table, api.getGenExcludeTables())) {
                    list.add(table);
                }
            }
            return list.toArray(new DbTable[0]);
        }
        return tables;
    }

    protected static boolean contains(DbTable table, String[] names) {
        for (String name : names) {
            if (name.equalsIgnoreCase(table.getName())) {
                return true;
            }
        }
        return false;
    }
}
