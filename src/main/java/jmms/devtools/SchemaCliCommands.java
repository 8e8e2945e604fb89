/*
 * Implements schema.gen, which builds a database schema from the ORM mappings of the current API
 * entities and renders migration scripts against the newest saved version. MigrateVersions scans
 * <dir>/<db type> for version JSON files and parses the newest one. toFiles then produces the full
 * creation script plus an incremental change script named by the next date-and-counter version.
 * Results are returned as file names and contents in MigrateFiles; gen itself writes no files,
 * only creating the directory. The ORM runtime starts lazily on the first call and is reused
 * afterwards.
 */
package jmms.devtools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jmms.core.model.MetaEntity;
import jmms.engine.orm.OrmEngine;
import jmms.engine.orm.OrmRuntime;

import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.db.Db;
import leap.db.model.DbSchema;
import leap.db.model.DbSchemaBuilder;
import leap.lang.Charsets;
import leap.lang.Maps;
import leap.lang.Strings;
import leap.lang.io.IO;
import leap.lang.json.JSON;
import leap.lang.json.JsonValue;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.orm.OrmContext;
import leap.orm.mapping.EntityMapping;
import leap.orm.mapping.SequenceMapping;

public class SchemaCliCommands implements CliCommands {

    private static final Log log = LogFactory.get(SchemaCliCommands.class);

    @Inject
    protected BeanFactory    factory;

    private OrmRuntime runtime;
    private OrmContext context;
    private Db             db;

    @Override
    public void register(CliCommander commander) {
        commander.command("schema.gen", Map.class, false, this::gen);
    }

    /**
     * The ORM engine starts only on the first call; a runtime without a context leaves db unset,
     * and gen then throws IllegalStateException, which the commander answers with 400.
     */
    protected void init() {
        if (null == runtime) {
            OrmEngine engine = factory.createBean(OrmEngine.class);
            runtime = engine.start(false);
            context = runtime.getContext();
            if (null != context) {
                db = runtime.getContext().getDb();
            }

            log.info("init done");
        }
    }

    public MigrateFiles gen(Map<String, Object> params) throws Exception {
        // params is optional for this command, so a missing value becomes an empty map and every
        // option falls back to its default.
        if (null == params) {
            params = Collections.emptyMap();
        }
        init();
        if (null == context) {
            throw new IllegalStateException("Db must be configured!");
        }

        String dir = (String) params.get("dir");
        String name = (String) params.get("name");
        if (Strings.isEmpty(dir)) {
            dir = "./schema";
        }

        // Versions live in a per-database subdirectory named by the lowercased db type, e.g.
        // ./schema/<type>.
        MigrateVersions versions = new MigrateVersions(Paths.get(dir), db.getType().toLowerCase());
        versions.init();

        DbSchema schema = getSchema();
        MigrateVersion latest = versions.getLatest();
        MigrateVersion current = MigrateVersion.create(schema, name);

        // The counter restarts at 1 on a new day and continues from the latest on the same day,
        // e.g. 03 yields 04; 99 is the limit because names carry exactly two counter digits.
        if (null != latest && latest.prefix.equals(current.prefix)) {
            current.num = latest.num + 1;
            if (current.num >= 100) {
                throw new IllegalStateException("Exceed max 99 migration scripts at one day");
            }
        }

        // With full set, toFiles skips the incremental diff, so only the schema.json and
        // schema.sql snapshot files come back.
        boolean full = Maps.getBoolean(params, "full", false);
        return versions.toFiles(current, full);
    }

    /**
     * Collects the mapped table of every API entity, looked up by entity name, plus every
     * registered sequence into one schema named default.
     */
    protected DbSchema getSchema() {
        DbSchemaBuilder schema = new DbSchemaBuilder();

        schema.setName("default");
        for (MetaEntity entity : runtime.getApi().getEntities().values()) {
            EntityMapping em = context.getMetadata().getEntityMapping(entity.getName());
            schema.addTable(em.getTable());
        }

        for (SequenceMapping seq : context.getMetadata().getSequenceMappingSnapshotList()) {
            schema.addSequence(seq.getSequence());
        }

        return schema.build();
    }

    /**
     * Result of gen sent back as the command reply: toFiles sets empty only when nothing would be
     * created, path holds the db type subdirectory, and the incr files stay null when there is no
     * change or full was requested.
     */
    public static class MigrateFiles {
        protected String      path;
        protected Boolean     empty;
        protected MigrateFile incrJson;
        protected MigrateFile incrSql;
        protected MigrateFile fullJson;
        protected MigrateFile fullSql;

        public MigrateFiles() {
        }

        public MigrateFiles(boolean empty) {
            this.empty = empty;
        }

        public MigrateFiles(String path) {
            this.path = path;
        }

        public Boolean getEmpty() {
            return empty;
        }

        public void setEmpty(Boolean empty) {
            this.empty = empty;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public MigrateFile getIncrJson() {
            return incrJson;
        }

        public void setIncrJson(MigrateFile incrJson) {
            this.incrJson = incrJson;
        }

        public MigrateFile getIncrSql() {
            return incrSql;
        }

        public void setIncrSql(MigrateFile incrSql) {
            this.incrSql = incrSql;
        }

        public MigrateFile getFullJson() {
            return fullJson;
        }

        public void setFullJson(MigrateFile fullJson) {
            this.fullJson = fullJson;
        }

        public MigrateFile getFullSql() {
            return fullSql;
        }

        public void setFullSql(MigrateFile fullSql) {
            this.fullSql = fullSql;
        }
    }

    public static class MigrateFile {
        protected String filename;
        protected String content;

        public MigrateFile(String filename, String content) {
            this.filename = filename;
            this.content = content;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

    /**
     * One migration version, named <yyyyMMdd><two-digit counter>[_<suffix>], together with the
     * schema it describes.
     */
    protected static class MigrateVersion {

        protected String prefix;
        protected int num;
        protected String suffix;
        protected DbSchema schema;

        public static MigrateVersion create(DbSchema schema, String name) {
            MigrateVersion v = new MigrateVersion();

            v.prefix = yyyyMMdd();
            v.num = 1;
            v.suffix = name;
            v.schema = schema;

            return v;
        }

        /**
         * For example, <8-digit day>05_add_user.json gives num 5 and suffix add_user, since the
         * suffix starts after the first underscore; the part before it must be exactly ten digits,
         * or IllegalStateException is thrown.
         */
        protected void parseJsonFileName(Path path) {
            String filename = path.getFileName().toString();
            String fullName = Strings.removeEnd(filename, ".json");
            String fullPrefix;
            int index = fullName.indexOf('_');
            if (index < 0) {
                fullPrefix = fullName;
                suffix = "";
            } else {
                fullPrefix = fullName.substring(0, index);
                suffix = fullName.substring(index + 1);
            }

            if (fullPrefix.length() != 10) {
                throw new IllegalStateException("Invalid filename '" + filename + "'");
            }

            if (!Strings.isDigits(fullPrefix)) {
                throw new IllegalStateException("Invalid filename '" + filename + "'");
            }

            prefix = Strings.left(fullPrefix, 8);

            String numString = Strings.right(fullPrefix, 2);
            if (numString.startsWith("0")) {
                num = Integer.parseInt(String.valueOf(numString.charAt(1)));
            } else {
                num = Integer.parseInt(numString);
            }

            JsonValue json = JSON.parse(IO.readString(path.toFile(), Charsets.UTF_8));
            DbSchemaBuilder schema = new DbSchemaBuilder();
            schema.parseJson(json);
            this.schema = schema.build();
        }

        protected String filename() {
            // The counter is padded to two digits so names sort lexicographically in version
            // order, e.g. prefix P, num 4 and suffix users give P04_users; no extension is added.
            return prefix + (num >= 10 ? String.valueOf(num) : "0" + String.valueOf(num)) +
                   (Strings.isEmpty(suffix) ? "" : "_" + suffix);
        }

        private static String yyyyMMdd() {
            LocalDate date = LocalDate.now();
            String MM = date.getMonthValue() < 10 ? "0" + String.valueOf(date.getMonthValue()) :
                    String.valueOf(date.getMonthValue());
            String dd = date.getDayOfMonth() < 10 ? "0" + String.valueOf(date.getDayOfMonth()) :
                    String.valueOf(date.getDayOfMonth());
            return String.valueOf(date.getYear()) + MM + dd;
        }
    }

    /**
     * This is a non-static inner class so it can use the enclosing instance's db for scripts and
     * comparison; latest is set only by init.
     */
    protected class MigrateVersions {
        protected final Path dir;
        protected final String type;
        protected MigrateVersion latest;

        public MigrateVersions(Path dir, String type) {
            this.dir = dir;
            this.type = type;
        }

        public void init() throws IOException {
            Path root = dir.resolve(type);

            if (!Files.exists(root)) {
                Files.createDirectories(root);
            }

            log.info("Resolve versions from {}", root.toAbsolutePath());
            List<Path> versions;
            try(Stream<Path> files = Files.list(root)) {
                // Lists only direct children ending in .json, minus the schema.json snapshot,
                // ordered by file name; reversing puts the newest first because the zero-padded
                // date-and-counter prefix sorts in time order.
                versions = files.filter(p -> isVersion(p)).sorted(Comparator.comparing(Path::getFileName)).collect(Collectors.toList());
            }

            Collections.reverse(versions);

            if (versions.isEmpty()) {
                log.info("No any versions");
                return;
            } else {
                Path p = versions.get(0);
                log.info("Found {} versions, latest {}", versions.size(), p.getFileName());
                latest = new MigrateVersion();
                latest.parseJsonFileName(p);
            }
        }

        protected boolean isVersion(Path p) {
            String filename = p.getFileName().toString();

            // schema.json is the full snapshot that toFiles returns alongside the versions, not a
            // version itself, and it would fail the ten-digit name check.
            if (filename.equals("schema.json")) {
                return false;
            }

            return filename.endsWith(".json");
        }

        public MigrateVersion getLatest() {
            return latest;
        }

        public MigrateFiles toFiles(MigrateVersion version, boolean full) {
            // The full script creates the whole schema. The incremental script holds the
            // comparator's change scripts against the latest saved schema, or the full script when
            // no earlier version exists, and it stays empty when full is requested.
            String fullSql = script(db.cmdCreateSchema(version.schema).getScripts());
            String incrSql = "";

            if (!full) {
                if(null != latest) {
                    incrSql =
                        script(db.getComparator().compareSchema(version.schema, latest.schema).getChangeScripts());
                }else {
                    incrSql = fullSql;
                }
            }

            // An empty creation script means there is nothing to create, so no files are returned
            // and empty is true.
            if (fullSql.isEmpty()) {
                return new MigrateFiles(true);
            }

            String schema = version.schema.toJson();
            String filename = version.filename();

            MigrateFiles files = new MigrateFiles(type);

            files.setFullJson(new MigrateFile("schema.json", schema));
            files.setFullSql(new MigrateFile("schema.sql", fullSql));

            // Versioned files are returned only when there is a change; their JSON is the same
            // snapshot as schema.json, so the next run can diff against it.
            if (!incrSql.isEmpty()) {
                files.setIncrJson(new MigrateFile(filename + ".json", schema));
                files.setIncrSql(new MigrateFile(filename + ".sql", incrSql));
            }

            return files;
        }

        /**
         * Appends the dialect's statement delimiter to each statement and separates statements
         * with a blank line, e.g. [A, B] with ';' gives A; then a blank line then B;. An empty
         * array gives an empty string, which toFiles treats as no change.
         */
        protected String script(String[] sqls) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < sqls.length; i++) {
                String sql = sqls[i];

                if (i > 0) {
                    s.append("\n\n");
                }

                s.append(sql).append(db.getDialect().getStatementDelimiter());
            }
            return s.toString();
        }
    }
}
