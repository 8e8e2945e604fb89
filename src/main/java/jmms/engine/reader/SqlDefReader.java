/*
 * Reads named SQL statements from a json, yaml or .sql file and returns them keyed by a dotted
 * prefix from the file's location plus each statement's own key, recording the source on each
 * statement.
 */
package jmms.engine.reader;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import jmms.core.model.MetaSql;
import jmms.core.parser.PathDefParser;
import jmms.core.parser.SqlsParser;
import jmms.engine.Config;
import jmms.engine.Utils;

import leap.core.annotation.Inject;
import leap.lang.Strings;
import leap.lang.resource.Resource;

public class SqlDefReader extends AbstractReader  {

    @Inject
    private Config cfg;

    public Map<String, MetaSql> read(Resource resource) {
        // A leading @ marks a private file that contributes nothing; unknown extensions also give
        // an empty map.
        if(resource.getFilename().startsWith("@")) {
            return Collections.emptyMap(); //ignore private file
        }

        Map<String, MetaSql> sqls;

        if(Utils.isJsonOrYaml(resource)) {
            sqls = readJsonOrYaml(resource);
        }else if(Strings.endsWithIgnoreCase(resource.getFilename(), ".sql")) {
            sqls = readSql(resource);
        }else{
            sqls = Collections.emptyMap();
        }

        if(!sqls.isEmpty()) {
            PathDefParser.PathDef pd = PathDefParser.parse("/app/sqls/", resource);
            // The location path loses its leading slash and has slashes turned into dots, e.g.
            // path /user/admin and key findAll give user.admin.findAll.
            String prefix = Strings.replace(Strings.removeStart(pd.path, "/"), "/", ".") + ".";

            // A linked map keeps the statements in the order the file yielded them.
            Map<String, MetaSql> keySqls = new LinkedHashMap<>();

            sqls.forEach((k,sql) -> {
                keySqls.put(prefix + k, sql);
                withSource(sql, resource);
            });

            return keySqls;
        }else {
            return sqls;
        }
    }

    protected Map<String, MetaSql> readJsonOrYaml(Resource resource){
        return decodeMap(resource, MetaSql.class);
    }

    protected Map<String, MetaSql> readSql(Resource resource){
        return SqlsParser.parseWithoutPrefix(resource.getContent());
    }

}
