/*
 * Reads named query filter sets from a resource, compiles each filter's JavaScript condition and
 * where clause through the injected JsEngine, and picks one filter per set as its default. A set
 * is added to the API only after processFilterSet has compiled it and moved the default filter out
 * of the named filters.
 */
package jmms.engine.reader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaQueryFilter;
import jmms.core.model.MetaQueryFilterSet;
import jmms.engine.js.JsEngine;
import jmms.engine.js.JsModule;
import jmms.engine.js.JsModuleExpr;

import leap.core.annotation.Inject;
import leap.lang.New;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.expression.ValuedExpression;
import leap.lang.resource.Resource;

public class FiltersReader extends AbstractReader {

    @Inject
    private JsEngine engine;

    public void read(MetaApi api, Resource resource) {
        Map<String, Object> map = decodeMap(resource);
        if (null == map) {
            return;
        }

        map.forEach((k, o) -> {
            // Every top-level entry must be a map; anything else fails with the entry key in the
            // message.
            if (!(o instanceof Map)) {
                throw new IllegalStateException("Invalid filters '" + k + "'");
            }

            Map m = (Map) o;

            MetaQueryFilterSet qfs;

            // A map without a 'filters' key is taken as the filters themselves, e.g. {byOwner:
            // {...}} becomes {filters: {byOwner: {...}}}.
            if (m.containsKey("filters")) {
                qfs = Converts.convert(o, MetaQueryFilterSet.class);
            } else {
                qfs = Converts.convert(New.hashMap("filters", m), MetaQueryFilterSet.class);
            }

            if (Strings.isEmpty(qfs.getName())) {
                qfs.setName(k);
            }

            processFilterSet(qfs);

            api.addFilterSet(qfs);
        });
    }

    public void processFilterSet(MetaQueryFilterSet qfs) {
        if (null != qfs.getFilters() && !qfs.getFilters().isEmpty()) {

            List<MetaQueryFilter> defaults = new ArrayList<>();

            // All filters are compiled first; those with no access mode, scopes or condition are
            // collected as default candidates.
            qfs.getFilters().forEach((k, f) -> {
                compileFilter(qfs, f);

                if (isEmptyConds(f)) {
                    defaults.add(f);
                }
            });

            // A filter keyed 'default' wins. Otherwise the single unconditioned filter is used,
            // and two or more of them with no 'default' key is an error.
            MetaQueryFilter defaultFilter = qfs.getFilters().get("default");

            if (null == defaultFilter && !defaults.isEmpty()) {
                if (defaults.size() > 1) {
                    throw new IllegalStateException("Found " + defaults.size() + " duplicated default query filters");
                }
                defaultFilter = defaults.get(0);
            }

            if (null != defaultFilter) {
                // The default is taken out of the named filters and kept only as the set's default
                // filter.
                qfs.getFilters().values().remove(defaultFilter);
                qfs.setDefaultFilter(defaultFilter);
            }
        }
    }

    protected boolean isEmptyConds(MetaQueryFilter f) {
        if (!Strings.isEmpty(f.getAccessMode())) {
            return false;
        }
        if (null != f.getScopes() && f.getScopes().length > 0) {
            return false;
        }
        return Strings.isEmpty(f.getCond());
    }

    private void compileFilter(MetaQueryFilterSet qfs, MetaQueryFilter filter) {
        try {
            if (!Strings.isEmpty(filter.getCond())) {
                // The module is named after the set's source, or after its name when the source is
                // empty.
                JsModule module = engine.createModule(Strings.firstNotEmpty(qfs.getSource(), qfs.getName()), filter.getCond());
                module.compile();
                filter.setCondExpr(new JsModuleExpr(module));
            }

            String where = Strings.trim(filter.getWhere());
            // An empty where gives an expression with a null value. An 'eval:' prefix in any
            // letter case marks a script, e.g. "eval: a" compiles "a". Any other text is used as
            // the literal where value.
            if (Strings.isEmpty(where)) {
                filter.setWhereExpr(new ValuedExpression(null));
            } else if (Strings.startsWithIgnoreCase(where, "eval:")) {
                String script = where.substring(5).trim();
                JsModule module = engine.createModule(qfs.getSource(), script);
                module.compile();
                filter.setWhereExpr(new JsModuleExpr(module));
            } else {
                filter.setWhereExpr(new ValuedExpression(where));
            }
        } catch (ScriptException e) {
            throw new IllegalStateException("Error compile query filter", e);
        }
    }

}
