/*
 * Holds a named input definition: its type, aliases, sort order, default params and field matches.
 * Definitions are merged with applyExtension. A later definition's non-empty title, description
 * and type, and its non-null alias, order and matches, replace the current ones. Its params are
 * merged in key by key, with the later value winning. checkAndSetDefault then copies these params
 * into a field's input params without overwriting the ones the field already has.
 */
package jmms.core.model;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jmms.core.match.FieldMatch;
import jmms.core.match.FieldMatchable;

import leap.lang.Strings;

public class MetaInput extends MetaObjNamed implements FieldMatchable {

    /**
     * By order (unset last), then by name; a total order, as inputs are kept in a TreeSet.
     */
    public static final Comparator<MetaInput> SORT_COMPARATOR = Comparator
            .comparing(MetaInput::getOrder, Comparator.nullsLast(Comparator.<Float>naturalOrder()))
            .thenComparing(MetaInput::getName, Comparator.nullsLast(Comparator.<String>naturalOrder()));

    protected String              type;
    protected String[]            alias;
    /**
     * A Float wrapper so an unset order can be null and sort after every set one; e.g. orders 2.0,
     * null, 1.0 sort as 1.0, 2.0, null.
     */
    protected Float               order;
    protected Map<String, Object> params;
    protected List<FieldMatch>    matches;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String[] getAlias() {
        return alias;
    }

    public void setAlias(String[] alias) {
        this.alias = alias;
    }

    public Float getOrder() {
        return order;
    }

    public void setOrder(Float order) {
        this.order = order;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public List<FieldMatch> getMatches() {
        return matches;
    }

    public void setMatches(List<FieldMatch> matches) {
        this.matches = matches;
    }

    /**
     * Merges a later definition: its non-empty settings win, params are merged.
     */
    public void applyExtension(MetaInput ext) {
        // An empty string counts as unset here, so a later definition cannot clear the title,
        // description or type by giving an empty value.
        if(!Strings.isEmpty(ext.getTitle())) {
            title = ext.getTitle();
        }
        if(!Strings.isEmpty(ext.getDescription())) {
            description = ext.getDescription();
        }
        if(!Strings.isEmpty(ext.getType())) {
            type = ext.getType();
        }
        // Arrays and lists are replaced whole, not merged; only null is skipped, so a later alias
        // array of length zero still replaces the current one.
        if(null != ext.getAlias()) {
            alias = ext.getAlias();
        }
        if(null != ext.getOrder()) {
            order = ext.getOrder();
        }
        if(null != ext.getMatches()) {
            matches = ext.getMatches();
        }
        if(null != ext.getParams()) {
            // Created on demand so an input with no params of its own can still take them from an
            // extension; on a shared key the extension's value wins, e.g. {a:1,b:2} merged with
            // {b:3} gives {a:1,b:3}.
            if(null == params) {
                params = new LinkedHashMap<>();
            }
            params.putAll(ext.getParams());
        }
    }

    /**
     * Fills the field's input params that are not set with this input's defaults.
     */
    public void checkAndSetDefault(MetaField field) {
        // Returns before creating a params map on the field, so a field without input params keeps
        // null when there are no defaults to give.
        if(null == params || params.isEmpty()) {
            return;
        }
        Map<String, Object> fieldParams = field.getInputParams();
        // The new map is set on the field before it is filled, so the entries added below land in
        // the field's own map.
        if(null == fieldParams) {
            fieldParams = new LinkedHashMap<>();
            field.setInputParams(fieldParams);
        }
        for(Map.Entry<String, Object> entry : params.entrySet()) {
            // putIfAbsent keeps the field's own setting: field {size:10} with defaults
            // {size:20,max:5} ends as {size:10,max:5}; by the Map contract a key mapped to null
            // also takes the default.
            fieldParams.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }
}
