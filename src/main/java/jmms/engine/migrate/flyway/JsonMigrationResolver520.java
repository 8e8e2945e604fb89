/*
 * Turns JSON and YAML data files into Flyway custom migrations whose executor runs ORM insert,
 * update and delete commands. resolveMigrations scans the given resources twice: once with the
 * versioned prefix and once with the repeatable prefix. Each matching file is parsed into a map
 * whose keys name a command, an entity and a field list, and whose values hold the rows. Those
 * rows become Executable commands when migrations are resolved, not when they run, so a malformed
 * file fails during resolving. At run time the commands go through the DAO's JDBC executor, which
 * is bound to Flyway's own connection behind a wrapper whose close does nothing.
 */
package jmms.engine.migrate.flyway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import jmms.core.MetaResource;
import jmms.engine.Config;
import jmms.engine.Utils;

import leap.lang.Enumerable;
import leap.lang.Enumerables;
import leap.lang.Strings;
import leap.lang.jdbc.ConnectionWrapper;
import leap.lang.jdbc.DataSourceAdapter;
import leap.lang.json.JSON;
import leap.lang.resource.Resource;
import leap.lang.text.PlaceholderResolver;
import leap.lang.yaml.YAML;
import leap.orm.OrmContext;
import leap.orm.command.Executable;
import leap.orm.dao.Dao;
import leap.orm.mapping.EntityMapping;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationType;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.executor.MigrationExecutor;
import org.flywaydb.core.api.resolver.Context;
import org.flywaydb.core.api.resolver.MigrationResolver;
import org.flywaydb.core.api.resolver.ResolvedMigration;
import org.flywaydb.core.internal.resolver.MigrationInfoHelper;
import org.flywaydb.core.internal.resolver.ResolvedMigrationImpl;
import org.flywaydb.core.internal.util.Pair;

class JsonMigrationResolver520 implements MigrationResolver {

    private final Flyway                 flyway;
    private final OrmContext             oc;
    private final Dao                    dao;
    private final PlaceholderResolver    placeholderResolver;
    /**
     * Candidate files for both scans; the prefix test in scanForMigrations decides which ones
     * become migrations.
     */
    private final List<MetaResource> resources;

    public JsonMigrationResolver520(Flyway flyway, OrmContext oc, PlaceholderResolver placeholderResolver, List<MetaResource> resources) {
        this.flyway = flyway;
        this.oc = oc;
        // The DAO is fetched once here and shared by command creation and by every
        // CommandsExecutor.
        this.dao = oc.getDao();
        this.placeholderResolver = placeholderResolver;
        this.resources = resources;
    }

    @Override
    public Collection<ResolvedMigration> resolveMigrations(Context context) {
        List<ResolvedMigration> migrations = new ArrayList<>();

        Configuration config = flyway.getConfiguration();
        String separator = config.getSqlMigrationSeparator();
        // The suffixes are passed to Flyway's helper so that any of the three extensions is
        // stripped when the description is extracted.
        String[] suffixes = new String[]{".json",".yml",".yaml"};

        //Scan for versioned scripts
        scanForMigrations(migrations, config.getSqlMigrationPrefix(), separator, suffixes, false);

        //Scan for repeatable scripts
        scanForMigrations(migrations, config.getRepeatableSqlMigrationPrefix(), separator, suffixes, true);

        // Versioned migrations come before repeatable ones in the returned list.
        return migrations;
    }

    private void scanForMigrations(List<ResolvedMigration> migrations, String prefix, String separator, String[] suffixes, boolean repeatable) {
        for(MetaResource metaResource : resources) {
            Resource resource = metaResource.getReal();

            String filename = resource.getFilename();
            // Files that don't start with the current prefix are left for the other scan, or for
            // neither.
            if(!Strings.startsWith(filename, prefix)){
                continue;
            }

            // The left part is the version and the right part is the description; for example,
            // with prefix "V" and separator "__", "V1_2__init_data.json" gives version 1.2 and
            // description "init data".
            Pair<MigrationVersion, String> info = MigrationInfoHelper.extractVersionAndDescription(filename, prefix, separator, suffixes, repeatable);

            String content = resource.getContent();

            Map<String, Object> scripts;

            // Any name not ending in ".json" is parsed as YAML, which covers both ".yml" and
            // ".yaml".
            if(filename.endsWith(".json")){
                scripts = JSON.decodeMap(content);
            }else{
                scripts = YAML.parse(content).asMap();
            }

            // An empty or null document produces no migration at all, with no error.
            if(null == scripts || scripts.isEmpty()) {
                continue;
            }

            // Commands are built now, so an unknown entity or field fails while migrations are
            // resolved.
            List<Executable> commands = createCommands(metaResource, scripts);

            if(commands.isEmpty()){
                continue;
            }

            ResolvedMigrationImpl migration = new ResolvedMigrationImpl();
            migration.setVersion(info.getLeft());
            migration.setDescription(info.getRight());
            migration.setScript(Config.path(resource));
            // The checksum covers the file content, so editing an applied file changes what Flyway
            // sees for that migration.
            migration.setChecksum(this.calculateChecksum(resource, content));
            // CUSTOM is used because the migration is run by its own executor rather than as SQL.
            migration.setType(MigrationType.CUSTOM);
            migration.setPhysicalLocation(resource.getURLString());
            migration.setExecutor(new CommandsExecutor(commands));
            migrations.add(migration);
        }
    }

    private List<Executable> createCommands(MetaResource resource, Map<String, Object> scripts) {
        final List<Executable> commands = new ArrayList<>();
        Utils.exec(resource, () -> {
            // Commands are appended in the map's iteration order, and within a key in record
            // order; this is the order in which they run.
            scripts.forEach((key, item) -> {
                // A key whose value is null is rejected, and the message names that key.
                if(null == item){
                    throw new IllegalStateException("The value must be specified of key '" + key + "'");
                }
                CommandInfo info = parseCommandInfo(key, item);
                EntityMapping em = oc.getMetadata().tryGetEntityMapping(info.entityName);
                if(null == em){
                    throw new IllegalStateException("Entity '" + info.entityName + "' not found");
                }
                // A key with several records yields one command per record, all against the same
                // entity and action.
                for(Map record : info.records) {
                    commands.add(createCommand(info.actionName, em, record));
                }
            });
        });
        return commands;
    }

    private CommandInfo parseCommandInfo(String key, Object item) {
        // The expected key grammar is "{cmd} {entity} ({fields})"; for example, "insert User (id,
        // name)" gives action "insert", entity "User" and fields id and name.
        key = key.trim(); //cmd entity.name (fieldName1, fieldName2)

        // The first whitespace separates the command from the rest of the key, so a key without
        // whitespace is invalid.
        int index = indexOfWhitespace(key);

        if(index < 0){
            throw new IllegalStateException("Invalid key '" + key + "', must be {cmd} {entity} ({fields})");
        }

        String actionName = key.substring(0, index).trim();
        String keyRest = key.substring(index + 1).trim();

        index = keyRest.indexOf('(');

        // "<= 0" rejects both a missing '(' (-1) and a '(' at position 0, which would leave the
        // entity name empty.
        if(index <= 0){
            throw new IllegalStateException("Invalid key '" + key + "', must be {cmd} {entity} ({fields})");
        }
        if(!keyRest.endsWith(")")){
            throw new IllegalStateException("Invalid key '" + key + "', must be closed with ')'");
        }

        String entityName = keyRest.substring(0, index).trim();

        // Only the text between the first '(' and the final ')' is split on commas to get the
        // field names.
        String[] fieldNames = Strings.split(keyRest.substring(index + 1, keyRest.length() - 1), ',');

        if(fieldNames.length == 0){
            throw new IllegalStateException("Invalid key '" + key + "', fields must not be empty");
        }

        // The value must be a non-empty collection or array; a value that Enumerables cannot
        // enumerate is rejected.
        Enumerable<Object> enumerable = Enumerables.tryOf(item);
        if(null == enumerable || enumerable.isEmpty()){
            throw new IllegalStateException("Invalid key '" + key + "', values must not be empty");
        }

        List<Map> records = new ArrayList<>();

        Object[] array = enumerable.toArray();
        // The first element decides the shape. If it is itself enumerable, every element is a row:
        // with fields (id,name), [[1,"a"],[2,"b"]] gives two records. Otherwise the whole array is
        // one row: [1,"a"] gives {id:1,name:"a"}. In the nested shape a scalar element such as
        // [[1,"a"],2] fails.
        if(null != Enumerables.tryOf(array[0])){
            for(Object nestedItem : array){
                Enumerable e = Enumerables.tryOf(nestedItem);
                if(null == e || e.isEmpty()){
                    throw new IllegalStateException("Invalid key '" + key + "', values must not be empty");
                }
                records.add(toRecord(key, fieldNames, e.toArray()));
            }
        }else{
            records.add(toRecord(key, fieldNames, array));
        }

        return new CommandInfo(actionName, entityName, records);
    }

    private Map toRecord(String key, String[] fieldNames, Object[] values) {
        // The counts must match exactly; for example, two fields with three values throws.
        if(fieldNames.length != values.length){
            throw new IllegalStateException("Invalid key '" + key + "', values length " + values.length + " must = fields length " + fieldNames.length);
        }
        // LinkedHashMap keeps the values in the order the fields are listed in the key.
        Map<String,Object> record = new LinkedHashMap<>();
        for(int i=0; i<fieldNames.length; i++){
            Object value = values[i];
            if(value instanceof String){
                // Only string values containing a placeholder are resolved; all other values are
                // stored as parsed.
                if(placeholderResolver.hasPlaceholder((String) value)) {
                    value = placeholderResolver.resolveString((String) value);
                }
            }
            record.put(fieldNames[i], value);
        }
        return record;
    }

    /**
     * Returns the index of the first whitespace character, or -1 if there is none.
     */
    private int indexOfWhitespace(String s) {
        for(int i=0;i<s.length();i++){
            if(Character.isWhitespace(s.charAt(i))){
                return i;
            }
        }
        return -1;
    }

    /**
     * Holds one parsed key: its action, its entity name and the records built from its value.
     */
    private static final class CommandInfo {
        public final String actionName;
        public final String entityName;
        public final List<Map> records;

        public CommandInfo(String actionName, String entityName, List<Map> records) {
            this.actionName = actionName;
            this.entityName = entityName;
            this.records = records;
        }
    }

    private Executable createCommand(String actionName, EntityMapping em, Map<String, Object> record) {
        if(record.isEmpty()){
            throw new IllegalStateException("The fields of '" + actionName + "' command must not be empty!");
        }

        // Every record key must map to a field of the entity; this is checked before the command
        // is built, so the error names the field.
        for(String name : record.keySet()){
            if(null == em.tryGetFieldMapping(name)){
                throw new IllegalStateException("Field '" + name + "' not exist at entity '" + em.getEntityName() + "'");
            }
        }

        Executable command;

        // Actions are matched case-insensitively; for delete, the record itself is passed to
        // cmdDelete rather than applied through from().
        if(Strings.equalsIgnoreCase(actionName, "insert")) {
            command = dao.cmdInsert(em).from(record);
        }else if(Strings.equalsIgnoreCase(actionName, "update")) {
            command = dao.cmdUpdate(em).from(record);
        }else if(Strings.equalsIgnoreCase(actionName, "delete")) {
            command = dao.cmdDelete(em, record);
        }else{
            throw new IllegalStateException("Invalid cmd '" + actionName + "', must be [insert,update,delete]");
        }

        return command;
    }

    /**
     * Calculates the checksum of this string.
     * @return The crc-32 checksum of the bytes.
     */
    static int calculateChecksum(Resource resource, String str) {
        CRC32 crc32 = new CRC32();
        // readLine drops line terminators, so content that differs only in LF versus CRLF line
        // endings gives the same checksum.
        BufferedReader bufferedReader = new BufferedReader(new StringReader(str));

        String line;
        try {
            while((line = bufferedReader.readLine()) != null) {
                // The UTF-8 bytes of each line are fed into the CRC in sequence, with nothing
                // marking where one line ends and the next begins.
                crc32.update(line.getBytes("UTF-8"));
            }

            // The cast keeps the low 32 bits of the CRC, so the int may be negative.
            return (int)crc32.getValue();
        } catch (IOException e) {
            String message = "Unable to calculate checksum";
            // The resource is optional; when it is given, its description is added to the error
            // message.
            if(resource != null) {
                message = message + " for " + resource.getDescription();
            }

            throw new FlywayException(message, e);
        }
    }

    /**
     * Runs the prebuilt commands of one migration against the connection Flyway supplies.
     */
    private class CommandsExecutor implements MigrationExecutor {
        private final List<Executable> commands;

        public CommandsExecutor(List<Executable> commands) {
            this.commands = commands;
        }

        @Override
        public void execute(org.flywaydb.core.api.executor.Context context) throws SQLException {
            Connection connection = context.getConnection();
            // Every connection the DAO asks for is this single wrapper, so the commands use
            // Flyway's connection, and closing it after a command leaves that connection open.
            SingleConnectionDataSource dataSource = new SingleConnectionDataSource(connection);
            dao.getJdbcExecutor().withDataSource(dataSource, () -> {
                for(Executable command : commands) {
                    command.execute();
                }
            });
        }

        @Override
        public boolean canExecuteInTransaction() {
            // Returning true lets Flyway run these commands inside its own transaction.
            return true;
        }
    }

    private static final class SingleConnectionDataSource extends DataSourceAdapter {
        private final UnclosedConnection connection;

        public SingleConnectionDataSource(Connection connection) {
            this.connection = new UnclosedConnection(connection);
        }

        @Override
        public Connection getConnection() throws SQLException {
            // The same wrapper instance is returned on every call.
            return connection;
        }
    }

    /**
     * Wraps a connection so that it will not be closed.
     */
    private static final class UnclosedConnection extends ConnectionWrapper {
        public UnclosedConnection(Connection conn) {
            super(conn);
        }

        @Override
        public void close() throws SQLException {
            //ignored
        }
    }
}
