/*
 * Registers three database commands. Each one reads a data source definition from the request
 * params via apiReader and runs its work against it through dsf.execWithResult. validate returns
 * the connection URL, generate converts existing tables into entity definitions, and drop removes
 * the default schema. All three are registered with params required, so the commander rejects a
 * call without params before these methods run.
 */
package jmms.devtools;

import java.util.Collection;
import java.util.Map;

import jmms.core.model.MetaDataSource;
import jmms.core.model.MetaEntity;
import jmms.engine.Config;
import jmms.engine.api.ApiDataSourceFactory;
import jmms.engine.config.DbmsConfig;
import jmms.engine.convert.db.DbConverter;
import jmms.engine.reader.ApiDefReader;

import leap.core.annotation.Inject;
import leap.db.model.DbTable;
import leap.lang.Confirm;
import leap.lang.Strings;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;

public class DbCliCommands implements CliCommands {

    private static final Log log = LogFactory.get(DbCliCommands.class);

    @Inject
    private DbmsConfig dbmsc;
    @Inject
    private ApiDefReader apiReader;
    @Inject
    private ApiDataSourceFactory dsf;
    @Inject
    private Config cfg;
    @Inject
    private DbConverter dbConverter;

    @Inject
    private CliCommander commander;

    @Override
    public void register(CliCommander commander){
        commander.command("db.validate", Map.class, true, this::validate);
        commander.command("db.generate", Map.class, true, this::generate);
        commander.command("db.drop", Map.class, true, this::drop);
    }

    public String validate(Map params) throws Exception {
        MetaDataSource mds = apiReader.readDb(params);
        return dsf.execWithResult(mds, db -> {
            // Returns the JDBC URL without its jdbc: prefix and query string, e.g.
            // jdbc:h2:mem:test?mode=1 becomes h2:mem:test; a '?' at position 0 is kept.
            String s = Strings.removeStart(mds.getJdbcUrl(), "jdbc:");
            int index = s.indexOf('?');
            if (index > 0) {
                s = s.substring(0, index);
            }
            return s;
        });
    }

    public Collection<MetaEntity> generate(Map params) throws Exception {
        MetaDataSource mds = apiReader.readDb(params);

        String[] tableArray = null;

        // tables is an optional comma-separated list such as users,orders; when it is absent or
        // empty, every table in the schema is converted.
        String tables = (String) params.get("tables");
        if (!Strings.isEmpty(tables)) {
            tableArray = Strings.split(tables, ',');
            log.info("tables -> {}", tables);
        }
        // The value is copied into an effectively final variable so the lambda below can capture
        // it.
        String[] tableNames = tableArray;
        return dsf.execWithResult(mds, db -> {
            DbTable[] tbs;
            if (null != tableNames && tableNames.length > 0) {
                tbs = db.getMetadata().getSchema().findTables(tableNames);
            } else {
                tbs = db.getMetadata().getSchema().getTables();
            }
            return dbConverter.toEntitySet(tbs).all().values();
        });
    }

    public boolean drop(Map params) throws Exception {
        MetaDataSource mds = apiReader.readDb(params);
        return dsf.execWithResult(mds, db ->
            Confirm.executeWithResult(() -> {
                return db.cmdDropSchema(db.getMetadata().getDefaultSchemaName()).execute().success();
            })
        );
    }
}
