/*
 * Turns JSON and YAML data files among the given resources into Flyway migrations whose steps are
 * ORM insert, update or delete commands. resolveMigrations scans the resources twice, once with
 * the versioned prefix and once with the repeatable prefix, parsing each matching file into a map
 * whose keys have the form {cmd} {entity} ({fields}) and whose values hold one or more rows.
 * Commands are built and checked against entity metadata at resolve time, so a bad key, entity or
 * field fails before anything runs. At migrate time CommandsExecutor runs them through the DAO on
 * Flyway's own connection, wrapped so the DAO cannot close it.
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
import leap.lang.beans.BeanProperty;
import leap.lang.beans.BeanType;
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
import org.flywaydb.core.api.resolver.Context;
import org.flywaydb.core.api.resolver.MigrationExecutor;
import org.flywaydb.core.api.resolver.MigrationResolver;
import org.flywaydb.core.api.resolver.ResolvedMigration;
import org.flywaydb.core.internal.resolver.MigrationInfoHelper;
import org.flywaydb.core.internal.resolver.ResolvedMigrationImpl;
import org.flywaydb.core.internal.util.Pair;

class JsonMigrationResolver implements MigrationResolver{

    private final Flyway flyway;
    private final OrmContext oc;
    private final Dao dao;
    private final PlaceholderResolver placeholderResolver;
    /**
     * Candidate files; only those whose file name starts with a migration prefix become
     * migrations.
     */
    private final List<MetaResource> resources;

    public JsonMigrationResolver(Flyway flyway, OrmContext oc, PlaceholderResolver placeholderResolver, List<MetaResource> resources) {
        this.flyway = flyway;
        this.oc = oc;
        this.dao = oc.getDao();
        this.placeholderResolver = placeholderResolver;
        this.resources = resources;
    }

    @Override
    public Collection<ResolvedMigration> resolveMigrations(Context context) {
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Collection<ResolvedMigration> resolveMigrations() {
        List<ResolvedMigration> migrations = new ArrayList<>();

        String separator = flyway.getSqlMigrationSeparator();
        String[] suffixes = new String[] {".json", ".yml", ".yaml"};

        // Versioned pass: names carry a version, e.g. with prefix V and separator __ a file
        // V2__seed.json gives version 2 and description seed.
        scanForMigrations(migrations, flyway.getSqlMigrationPrefix(), separator, suffixes,false);
        // Repeatable pass: same files, but only names starting with the repeatable prefix match,
        // and they carry no version.
        scanForMigrations(migrations,flyway.getRepeatableSqlMigrationPrefix(), separator, suffixes,true);

        return migrations;
    }

    private void scanForMigrations(List<ResolvedMigration> migrations, String prefix, String separator, String[] suffixes, boolean repeatable) {
        for(MetaResource metaResource : resources) {
            Resource resource = metaResource.getReal();
            String filename = resource.getFilename();

            if(!Strings.startsWith(filename,prefix)) {
                continue;
            }

            Pair<MigrationVersion, String> info =
                    MigrationInfoHelper.extractVersionAndDescription(filename,prefix, separator, suffixes, repeatable);

            String content = resource.getContent();

            Map<String, Object> scripts;
            // Only a .json suffix selects the JSON parser; .yml and .yaml files go to YAML.
            if(filename.endsWith(".json")) {
                scripts = JSON.decodeMap(content);
            }else{
                scripts = YAML.parse(content).asMap();
            }

            // An empty file produces no migration at all rather than an empty one.
            if(null == scripts || scripts.isEmpty()) {
                continue;
            }

            List<Executable> commands = createCommands(metaResource, scripts);
            if(commands.isEmpty()) {
                continue;
            }

            //create resolved migration

            ResolvedMigrationImpl migration = new ResolvedMigrationImpl();
            migration.setVersion(info.getLeft());
            migration.setDescription(info.getRight());
            migration.setScript(Config.path(resource));
            // The checksum comes from the same text that was parsed, so editing the file changes
            // it.
            migration.setChecksum(calculateChecksum(resource, content));
            migration.setType(MigrationType.CUSTOM);
            migration.setPhysicalLocation(resource.getURLString());

            // Attaches the executor that runs this file's commands when Flyway applies the
            // migration.
            BeanType bt = BeanType.of(ResolvedMigrationImpl.class);
            BeanProperty bp = bt.getProperty("executor");

            bp.setValue(migration, new CommandsExecutor(commands));

            migrations.add(migration);
        }
    }

    private List<Executable> createCommands(MetaResource resource, Map<String,Object> scripts) {
        List<Executable> commands = new ArrayList<>();

        // A null value, unknown entity, malformed key, bad field or unknown command throws
        // IllegalStateException inside this block, so one bad entry stops the whole file.
        Utils.exec(resource, () -> {
            scripts.forEach((key,item) -> {

                if(null == item) {
                    throw new IllegalStateException("The value must be specified of key '" + key + "'");
                }

                CommandInfo info = parseCommandInfo(key, item);

                EntityMapping em = oc.getMetadata().tryGetEntityMapping(info.entityName);
                if(null == em) {
                    throw new IllegalStateException("Entity '" + info.entityName + "' not found");
                }

                // One command is built per record, so a key with three rows adds three commands.
                for(Map record : info.records) {
                    commands.add(createCommand(info.actionName, em, record));
                }
            });
        });

        return  commands;
    }

    /**
     * Worked example: key "insert user(id,name)" gives action insert, entity user and fields id
     * and name; value [1,"a"] is one record, value [[1,"a"],[2,"b"]] is two records.
     */
    private CommandInfo parseCommandInfo(String key, Object item) {
        key = key.trim();

        // The action ends at the first whitespace, so a key with no space, such as "insert", is
        // rejected.
        int index = indexOfWhitespace(key);
        if(index < 0) {
            throw new IllegalStateException("Invalid key '" + key + "', must be {cmd} {entity} ({fields})");
        }

        String actionName = key.substring(0, index).trim();

        String keyRest = key.substring(index + 1).trim();

        index = keyRest.indexOf('(');

        // Rejects a missing '(' and also an empty entity name, e.g. "insert (id)" where '(' is at
        // index 0.
        if(index <= 0) {
            throw new IllegalStateException("Invalid key '" + key + "', must be {cmd} {entity} ({fields})");
        }
        if(!keyRest.endsWith(")")) {
            throw new IllegalStateException("Invalid key '" + key + "', must be closed with ')'");
        }

        String entityName = keyRest.substring(0, index).trim();
        // Field names are the text between '(' and the final ')', split on commas.
        String[] fieldNames = Strings.split(keyRest.substring(index + 1, keyRest.length() - 1), ',');

        if(0 == fieldNames.length) {
            throw new IllegalStateException("Invalid key '" + key + "', fields must not be empty");
        }

        Enumerable<Object> enumerable = Enumerables.tryOf(item);
        if(null == enumerable || enumerable.isEmpty()) {
            throw new IllegalStateException("Invalid key '" + key + "', values must not be empty");
        }

        List<Map> records = new ArrayList<>();

        Object[] array = enumerable.toArray();

        // If the first element is itself a list, every element must be a list and each is one
        // record; otherwise the whole value is a single record.
        if(null != Enumerables.tryOf(array[0])) {
            //multi records
            for(Object nestedItem : array){
                Enumerable e = Enumerables.tryOf(nestedItem);
                if(null == e || e.isEmpty()) {
                    throw new IllegalStateException("Invalid key '" + key + "', values must not be empty");
                }

                records.add(toRecord(key, fieldNames, e.toArray()));
            }
        }else{
            //single record
            records.add(toRecord(key, fieldNames, array));
        }

        return new CommandInfo(actionName, entityName, records);
    }

    /**
     * Pairs fields and values by position; a length mismatch throws, e.g. two fields with three
     * values.
     */
    private Map toRecord(String key, String fieldNames[], Object[] values) {
        if(fieldNames.length != values.length) {
            throw new IllegalStateException("Invalid key '" + key + "', values length " + values.length + " must = fields length " + fieldNames.length);
        }

        // LinkedHashMap keeps the record's fields in key order.
        Map<String,Object> record = new LinkedHashMap<>();
        for(int i=0;i<fieldNames.length;i++) {
            Object value = values[i];
            // Only string values containing a placeholder are resolved; other values pass through
            // unchanged.
            if(value instanceof String && placeholderResolver.hasPlaceholder((String) value)) {
                value = placeholderResolver.resolveString((String) value);
            }

            record.put(fieldNames[i], value);
        }

        return record;
    }

    /**
     * Any whitespace character, such as a tab, separates the action from the entity, not only a
     * space.
     */
    private int indexOfWhitespace(String s) {
        for(int i=0;i<s.length();i++){
            if(Character.isWhitespace(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Parsed form of one key and its value: the action, the entity and the records built for it.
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

    private Executable createCommand(String actionName, EntityMapping em, Map<String,Object> record) {
        if(record.isEmpty()) {
            throw new IllegalStateException("The fields of '" + actionName + "' command must not be empty!");
        }

        // Every field must map to the entity, so a misspelled field fails at resolve time instead
        // of during migrate.
        for(String name : record.keySet()){
            if(null == em.tryGetFieldMapping(name)) {
                throw new IllegalStateException("Field '" + name + "' not exist at entity '" + em.getEntityName() + "'");
            }
        }

        Executable command;

        // Action names match case-insensitively, so INSERT and Insert both work.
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
     * CRC32 over each line's UTF-8 bytes; readLine drops line terminators, so LF and CRLF versions
     * of a file give the same checksum.
     */
    static int calculateChecksum(Resource resource, String content) {
        CRC32 crc32 = new CRC32();
        BufferedReader bufferedReader = new BufferedReader(new StringReader(content));

        String line;
        try {
            while((line = bufferedReader.readLine()) != null) {
                crc32.update(line.getBytes("UTF-8"));
            }
        } catch (IOException e) {
            String message = "Unable to calculate checksum";
            if(resource != null) {
                message = message + " for " + resource.getDescription();
            }

            throw new FlywayException(message, e);
        }

        // The 32-bit CRC value is narrowed to int, so checksums above Integer.MAX_VALUE come out
        // negative.
        return (int)crc32.getValue();
    }

    /**
     * Runs a file's commands in order on the connection Flyway supplies for that migration.
     */
    private class CommandsExecutor implements MigrationExecutor{

        private final List<Executable> commands;

        public CommandsExecutor(List<Executable> commands) {
            this.commands = commands;
        }

        @Override
        public void execute(Connection connection) throws SQLException {
            SingleConnectionDataSource dataSource = new SingleConnectionDataSource(connection);

            // Routes the DAO's JDBC work to Flyway's connection, so the commands share the
            // migration's transaction.
            dao.getJdbcExecutor().withDataSource(dataSource, () -> {
                for(Executable command : commands) {
                    command.execute();
                }
            });
        }

        @Override
        public boolean executeInTransaction() {
            // Lets Flyway wrap the commands in a transaction, so a failing command rolls back the
            // file's earlier ones where the database allows it.
            return true;
        }
    }

    /**
     * Hands out the same wrapped connection on every getConnection call.
     */
    private static final class SingleConnectionDataSource extends DataSourceAdapter {

        private final UnclosedConnection connection;

        public SingleConnectionDataSource(Connection connection) {
            this.connection = new UnclosedConnection(connection);
        }

        @Override
        public Connection getConnection() throws SQLException {
            return connection;
        }
    }
    /**
     * Wraps the connection so close does nothing, leaving the connection open for Flyway to commit
     * and release.
     */
    private static final class UnclosedConnection extends ConnectionWrapper {
        public UnclosedConnection(Connection conn) {
            super(conn);
        }

        @Override
        public void close() throws SQLException {

        }
    }
}
