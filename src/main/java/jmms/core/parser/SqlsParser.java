package jmms.core.parser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jmms.core.model.MetaSql;

/**
 * Parses named sql statements. Each statement follows a line "-- name: &lt;name&gt;"; the comment
 * lines right after it are its description:
 * <pre>
 * -- name: byUser
 * -- orders of a user
 * select * from orders where user_id = :userId
 * </pre>
 */
public final class SqlsParser {

    /**
     * A name is one token with no spaces, in any case. "-- name: a b" is not a name line and is
     * read as a comment.
     */
    private static final Pattern NAME_LINE     = Pattern.compile("^\\s*--\\s*name\\s*:\\s*(\\S+)\\s*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern BLOCK_COMMENT = Pattern.compile("/\\*(.*?)\\*/", Pattern.DOTALL);

    /**
     * Parses the statements of a sql file, keyed by their names in file order. Text before the
     * first name line may only be comments.
     */
    public static Map<String, MetaSql> parseWithoutPrefix(String content) {
        Map<String, MetaSql> sqls = new LinkedHashMap<>();

        // The limit -1 keeps trailing empty lines. They only add blank text, which add trims.
        String[] lines = content.split("\r?\n", -1);

        String        name   = null;
        StringBuilder desc   = new StringBuilder();
        StringBuilder script = new StringBuilder();

        for(int i = 0; i < lines.length; i++) {
            String line = lines[i];

            Matcher m = NAME_LINE.matcher(line);
            if(m.matches()) {
                // Closes the previous statement before the new name starts.
                add(sqls, name, desc, script);
                name = m.group(1);
                // The previous statement was just added, so a name repeated right after itself is
                // also caught.
                if(sqls.containsKey(name)) {
                    throw new IllegalStateException("Duplicated sql name '" + name + "' at line " + (i + 1));
                }
                desc.setLength(0);
                script.setLength(0);
                continue;
            }

            String trimmed = line.trim();
            // Before a statement starts, blank lines are skipped and '--' lines become the
            // description. Once a statement starts, every line belongs to it, comments included.
            if(script.length() == 0) {
                if(trimmed.isEmpty()) {
                    continue;
                }
                if(trimmed.startsWith("--")) {
                    if(null != name) {
                        // Comments before the first name line are dropped.
                        desc.append(desc.length() == 0 ? "" : "\n").append(trimmed.substring(2).trim());
                    }
                    continue;
                }
                if(null == name) {
                    throw new IllegalStateException("The sql at line " + (i + 1) + " has no name, a line '-- name: <name>' must come before it");
                }
            }
            script.append(line).append('\n');
        }
        add(sqls, name, desc, script);

        return sqls;
    }

    /**
     * Parses the statements in the block comments of a script that hold name lines, e.g.
     * <pre>
     * /*
     * -- name: active
     * select * from users where status = 1
     * *&#47;
     * </pre>
     */
    public static Map<String, MetaSql> parse(String script) {
        Map<String, MetaSql> sqls = new LinkedHashMap<>();

        Matcher m = BLOCK_COMMENT.matcher(script);
        while(m.find()) {
            String comment = m.group(1);
            // Block comments without a name line are skipped, so ordinary comments never fail.
            if(NAME_LINE.matcher(comment).find()) {
                parseWithoutPrefix(comment).forEach((k, sql) -> {
                    // Names must be unique across all block comments, not just within one.
                    if(null != sqls.put(k, sql)) {
                        throw new IllegalStateException("Duplicated sql name '" + k + "'");
                    }
                });
            }
        }

        return sqls;
    }

    private static void add(Map<String, MetaSql> sqls, String name, StringBuilder desc, StringBuilder script) {
        if(null == name) {
            return;
        }
        String sql = script.toString().trim();
        // A name line followed only by blanks or comments fails.
        if(sql.isEmpty()) {
            throw new IllegalStateException("The sql '" + name + "' has no statement");
        }
        MetaSql ms = new MetaSql();
        ms.setScript(sql);
        if(desc.length() > 0) {
            ms.setDesc(desc.toString());
        }
        sqls.put(name, ms);
    }

    private SqlsParser() {

    }
}
