/*
 * Chooses a query filter from a filter set and evaluates its where expression. Filters are tried
 * in the iteration order of the set's map, and the first one accepted wins. A filter is accepted
 * when the security matcher approves it and its condition, if present, evaluates to Boolean TRUE.
 * If none is accepted, the set's default filter is returned.
 */
package jmms.engine.security;

import jmms.core.model.MetaQueryFilter;
import jmms.core.model.MetaQueryFilterSet;
import jmms.engine.js.JsEngine;

import leap.core.annotation.Inject;
import leap.lang.expression.Expression;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;

public class FilterSetEvaluator {

    private static final Log log = LogFactory.get(FilterSetEvaluator.class);

    @Inject
    private JsEngine        engine;

    @Inject
    private SecurityMatcher securityMatcher;

    /**
     * Returns the first matched {@link MetaQueryFilter} in the {@link MetaQueryFilterSet},
     * or the default filter of the set if none matched.
     */
    public MetaQueryFilter resolveFilter(MetaQueryFilterSet qfs){

        for(MetaQueryFilter filter : qfs.getFilters().values()) {
            if(match(qfs, filter)){
                return filter;
            }
        }

        //return default.
        return qfs.getDefaultFilter();
    }

    protected boolean match(MetaQueryFilterSet qfs, MetaQueryFilter filter) {
        //test security matcher
        if(!securityMatcher.match(filter)) {
            return false;
        }

        // A filter without a condition matches once the security check passes.
        Expression expression = filter.getCondExpr();
        if(null == expression) {
            return true;
        }

        try{
            Object result = expression.getValue();
            // Only a real Boolean TRUE matches; values such as the string "true" or 1 count as
            // false.
            if(!Boolean.TRUE.equals(result)) {
                return false;
            }
            return true;
        }catch(Exception e) {
            throw new IllegalStateException("Error eval cond '" + filter.getCond() + "' of '" + qfs.getName() + "'");
        }
    }

    /**
     * Returns the where expression's value as text, or null when there is no expression or it
     * yields null; errors from evaluation are not wrapped here.
     */
    public String evalWhere(MetaQueryFilter filter) {
        Expression expression = filter.getWhereExpr();
        if(null != expression) {
            Object result = expression.getValue();
            if(null != result) {
                return result.toString();
            }
        }
        return null;
    }
}
