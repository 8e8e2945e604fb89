package jmms.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetaQueryFilterSet extends MetaObjNamed {

    /**
     * Keyed by string in insertion order, so iteration follows the order the filters were added.
     */
    protected Map<String, MetaQueryFilter> filters = new LinkedHashMap<>();
    protected MetaQueryFilter              defaultFilter;

    public Map<String, MetaQueryFilter> getFilters() {
        return filters;
    }

    public void setFilters(Map<String, MetaQueryFilter> filters) {
        // The map is used as given, not copied, and it may be set to null.
        this.filters = filters;
    }

    /**
     * The filter used when no other filter matches; it is not in the filters map.
     */
    public MetaQueryFilter getDefaultFilter() {
        return defaultFilter;
    }

    public void setDefaultFilter(MetaQueryFilter defaultFilter) {
        this.defaultFilter = defaultFilter;
    }
}
