/*
 * Registers three database commands, db.validate, db.generate and db.drop, with the commander,
 * each taking a Map of parameters. Every handler first turns the parameters into a data source
 * definition through the API reader and then runs its work against that database through the data
 * source factory, returning the callback's result. Validate returns a short form of the JDBC URL,
 * generate converts database tables to entities, and drop removes the default schema behind a
 * confirmation step.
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

public class CliDbCommands implements CliCommands {

    private static final Log log = LogFactory.get(CliDbCommands.class);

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
    public void register(CliCommander commander) {
        commander.command("db.validate", Map.class, true, this::validate);
        commander.command("db.generate", Map.class, true, this::generate);
        commander.command("db.drop", Map.class, true, this::drop);
    }

    /**
     * The callback only builds a string from the URL, so the command's result depends on the data
     * source factory successfully opening the database.
     */
    public String validate(Map params) throws Exception {
        MetaDataSource mds = apiReader.readDb(params);

        return dsf.execWithResult(mds, db -> {
            // jdbc url without the "jdbc:" prefix and the query part
            String s = Strings.removeStart(mds.getJdbcUrl(), "jdbc:");
            int index = s.indexOf('?');
            if(index > 0) {
                s = s.substring(0, index);
            }
            return s;
        });
    }

    public Collection<MetaEntity> generate(Map params) throws Exception {
        MetaDataSource mds = apiReader.readDb(params);

        // The "tables" parameter is a comma separated list, so "users,roles" yields the array
        // ["users", "roles"].
        String tablesParam = (String)params.get("tables");

        String[] tableArray = null;
        if(!Strings.isEmpty(tablesParam)) {
            tableArray = Strings.split(tablesParam, ',');
            log.info("tables -> {}", tablesParam);
        }
        // The lambda below can only capture an effectively final variable, so the conditionally
        // assigned array is copied here.
        String[] tableNames = tableArray;

        return dsf.execWithResult(mds, db -> {
            DbTable[] tables;
            // A missing or empty "tables" parameter falls through to every table of the schema.
            if(null != tableNames && tableNames.length > 0) {
                tables = db.getMetadata().getSchema().findTables(tableNames);
            }else{
                tables = db.getMetadata().getSchema().getTables();
            }
            // Only the values of the converted entity set's map are returned, not its keys.
            return dbConverter.toEntitySet(tables).all().values();
        });
    }

    public boolean drop(Map params) throws Exception {
        MetaDataSource mds = apiReader.readDb(params);
        // The drop runs inside Confirm, and its boolean result is whether the drop-schema command
        // reported success.
        return dsf.execWithResult(mds, db -> Confirm.executeWithResult(() ->
                    db.cmdDropSchema(db.getMetadata().getDefaultSchemaName()).execute().success()));
    }

}
