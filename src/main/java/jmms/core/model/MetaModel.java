/*
 * Describes a named model: its class name, an optional mapped Java class, and its properties by
 * name in the order they were added.
 */
package jmms.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetaModel extends MetaModelBase {

    protected String                    className;
    protected Class<?>                  mappingClass;
    protected Map<String, MetaProperty> properties = new LinkedHashMap<>();

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Class<?> getMappingClass() {
        return mappingClass;
    }

    public void setMappingClass(Class<?> mappingClass) {
        this.mappingClass = mappingClass;
    }

    public Map<String, MetaProperty> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, MetaProperty> properties) {
        this.properties = properties;
    }

    /**
     * Exact, case-sensitive lookup; returns null when no property has that name.
     */
    public MetaProperty getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Keys by the property's name at the time of adding, so renaming it later leaves it under the
     * old key; a property with an existing name replaces the earlier one.
     */
    public void addProperty(MetaProperty p) {
        properties.put(p.getName(), p);
    }
}
