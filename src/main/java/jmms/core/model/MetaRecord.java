/*
 * Holds per-field metadata of a record as an insertion-ordered map from field name to MetaVal.
 * Each MetaVal has a name, a title and free-form dynamic properties. Callers either replace the
 * whole map or use mustGetField to get or lazily create one entry.
 */
package jmms.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

import leap.lang.beans.DynaProps;
import leap.lang.json.JsonIgnore;

/**
 * The value of an entity's meta field: per-field metadata of a record (e.g. who created it).
 */
public class MetaRecord {

    protected Map<String, MetaVal> fields = new LinkedHashMap<>();

    public Map<String, MetaVal> getFields() {
        return fields;
    }

    public void setFields(Map<String, MetaVal> fields) {
        // A null argument is replaced by a new empty map, so this setter never leaves mustGetField
        // working on null.
        this.fields = null == fields ? new LinkedHashMap<>() : fields;
    }

    public MetaVal mustGetField(String name) {
        // On the first request for a name this creates and stores an empty MetaVal. Later calls
        // return that same instance, so callers can fill it in place.
        return fields.computeIfAbsent(name, k -> new MetaVal());
    }

    public static class MetaVal implements DynaProps {

        protected String name;
        protected String title;

        /**
         * Extra properties beyond name and title. JsonIgnore keeps this map from being written as
         * its own nested property. It stays null until set.
         */
        @JsonIgnore
        protected Map<String, Object> dynaProperties;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public Map<String, Object> getDynaProperties() {
            return dynaProperties;
        }

        @Override
        public void setDynaProperties(Map<String, Object> props) {
            this.dynaProperties = props;
        }
    }
}
