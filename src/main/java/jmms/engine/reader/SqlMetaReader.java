/*
 * Reads files in the "sqls" directory: "@security" JSON or YAML files become query filter sets,
 * and other JSON, YAML or ".sql" files become named SQL statements whose keys are prefixed with
 * the file's dotted path. Filter conditions, and where clauses marked "eval:", are compiled as
 * JavaScript modules via the injected engine. processFilterSet also picks each set's default
 * filter, taking it out of the regular filters.
 */
package jmms.engine.reader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import jmms.core.MetaResource;
import jmms.core.MetaSource;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaQueryFilter;
import jmms.core.model.MetaQueryFilterSet;
import jmms.core.model.MetaSql;
import jmms.core.parser.PathDefParser;
import jmms.core.parser.SqlsParser;
import jmms.engine.Context;
import jmms.engine.MetaReader;
import jmms.engine.Utils;
import jmms.engine.js.JsEngine;
import jmms.engine.js.JsModule;
import jmms.engine.js.JsModuleExpr;

import leap.core.annotation.Inject;
import leap.lang.New;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.expression.ValuedExpression;
import leap.lang.resource.Resource;

public class SqlMetaReader extends AbstractReader implements MetaReader {

    @Inject
    protected JsEngine engine;

    @Override
    public boolean isBase() {
        return true;
    }

    @Override
    public void readMeta(MetaSource source, Context context, MetaApi api){
        for(MetaResource mr: source.getDirFiles("sqls")){
            Resource resource = mr.getReal();

            // Security files are checked first so they are never parsed as SQL definitions.
            if(Utils.isJsonOrYaml(resource, "@security")){
                readSecurity(api,resource);
                continue;
            }

            Map<String, MetaSql> sqls = readSqls(source, mr);
            if(null != sqls) {
                // Keys read later replace equal keys from earlier files.
                api.getSqls().putAll(sqls);
            }
        }
    }

    protected void readSecurity(MetaApi api, Resource resource){
        Map<String, Object> map = decodeMap(resource);
        if(null == map){
            return;
        }
        map.forEach((k,o) -> {
            if(!(o instanceof Map)){
                throw new IllegalStateException("Invalid filters '" + k + "'");
            }
            Map m = (Map)o;
            MetaQueryFilterSet qfs;
            // Two shapes are accepted: an entry with a "filters" key is converted as is, otherwise
            // the whole entry is taken as the filters map, e.g. {"f1": {...}} becomes {"filters":
            // {"f1": {...}}}.
            if(m.containsKey("filters")){
                qfs = Converts.convert(o,MetaQueryFilterSet.class);
            }else{
                qfs = Converts.convert(New.hashMap("filters", m), MetaQueryFilterSet.class);
            }
            // The set name defaults to its key in the file.
            if(Strings.isEmpty(qfs.getName())) {
                qfs.setName(k);
            }
            processFilterSet(qfs);
            api.addFilterSet(qfs);
        });
    }

    public void processFilterSet(MetaQueryFilterSet qfs){
        if(null == qfs.getFilters() || qfs.getFilters().isEmpty()){
            return;
        }
        final List<MetaQueryFilter> defaults = new ArrayList();
        qfs.getFilters().forEach((k,f) -> {
            compileFilter(qfs,f);
            // Filters with no access mode, no scopes and no condition are candidates for the
            // default.
            if(isEmptyConds(f)){
                defaults.add(f);
            }
        });
        // A filter keyed "default" wins; otherwise exactly one candidate is used, and two or more
        // candidates stop with an error naming their count.
        MetaQueryFilter defaultFilter = qfs.getFilters().get("default");
        if(null == defaultFilter){
            if(!defaults.isEmpty()){
                if(defaults.size() > 1){
                    throw new IllegalStateException("Found " + defaults.size() + " duplicated default query filters");
                }
                defaultFilter = defaults.get(0);
            }
        }
        if(null != defaultFilter){
            // Removed by value, so the default is held only in the default filter slot and not
            // among the regular filters.
            qfs.getFilters().values().remove(defaultFilter);
            qfs.setDefaultFilter(defaultFilter);
        }
    }

    protected Map<String, MetaSql> readSqls(MetaSource source, MetaResource mr) {
        final Resource resource = mr.getReal();

        final Map<String, MetaSql> sqls;

        if(Utils.isJsonOrYaml(resource)){
            sqls = decodeMap(resource, MetaSql.class);
        }else if(isFileFormats(resource, "sql")) {
            sqls = SqlsParser.parseWithoutPrefix(resource.getContent());
        }else{
            sqls = Collections.emptyMap();
        }

        // Statements are keyed by the file's path in dot form, e.g. path "/user/admin" gives
        // prefix "user.admin." so "list" becomes "user.admin.list".
        if(!sqls.isEmpty()){
            PathDefParser.PathDef pd = PathDefParser.parse(mr, "sqls");

            final String prefix = Strings.replace(Strings.removeStart(pd.path, "/"), "/", ".") + ".";

            final Map<String, MetaSql> keySqls = new LinkedHashMap<>();

            sqls.forEach((k, sql)  -> {
                keySqls.put(prefix + k, sql);
                withSource(sql, resource);
            });

            return keySqls;
        }

        // Empty results are returned without a prefix lookup.
        return sqls;
    }

    protected boolean isEmptyConds(MetaQueryFilter f){
        if(!Strings.isEmpty(f.getAccessMode())){
            return false;
        }
        if(null != f.getScopes() && f.getScopes().length > 0){
            return false;
        }
        // The access mode and scope checks run first, so a filter with no condition but with
        // scopes is not empty.
        if(Strings.isEmpty(f.getCond())){
            return true;
        }
        return false;
    }

    protected void compileFilter(MetaQueryFilterSet qfs, MetaQueryFilter filter){
        try {
            if (!Strings.isEmpty(filter.getCond())) {
                // Modules are named after the set's source, falling back to its name.
                JsModule module = engine.createModule(Strings.firstNotEmpty(qfs.getSource(), qfs.getName()), filter.getCond());
                module.compile();
                filter.setCondExpr(new JsModuleExpr(module));
            }
            String where = Strings.trim(filter.getWhere());
            if (Strings.isEmpty(where)) {
                // A blank where clause is stored as an expression that yields null.
                filter.setWhereExpr(new ValuedExpression(null));
            } else {
                if (Strings.startsWithIgnoreCase(where, "eval:")) {
                    // The "eval:" prefix is matched ignoring case and its five characters are cut
                    // off, e.g. "eval: a" compiles "a"; a where clause without the prefix is kept
                    // as literal text.
                    String script = where.substring(5).trim();
                    JsModule module = engine.createModule(Strings.firstNotEmpty(qfs.getSource(), qfs.getName()), script);
                    module.compile();
                    filter.setWhereExpr(new JsModuleExpr(module));
                } else {
                    filter.setWhereExpr(new ValuedExpression(where));
                }
            }
        }catch (ScriptException e){
            throw new IllegalStateException("Error compile query filter", e);
        }
    }

}
