/*
 * A model property: to the shared parameter settings it adds a type name, a read-only flag, the
 * bean property it maps to and the linked API property builder.
 */
package jmms.core.model;

import leap.lang.beans.BeanProperty;
import leap.web.api.meta.model.MApiPropertyBuilder;

public class MetaProperty extends MetaParameterBase {

    protected String              type;
    /**
     * A Boolean so unset is kept apart from false; no helper in this class maps null to a value.
     */
    protected Boolean             readOnly;
    /**
     * Set from outside through setMappingProperty, and null until then.
     */
    protected BeanProperty        mappingProperty;
    protected MApiPropertyBuilder apiProperty;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public BeanProperty getMappingProperty() {
        return mappingProperty;
    }

    public void setMappingProperty(BeanProperty mappingProperty) {
        this.mappingProperty = mappingProperty;
    }

    public MApiPropertyBuilder getApiProperty() {
        return apiProperty;
    }

    public void setApiProperty(MApiPropertyBuilder apiProperty) {
        this.apiProperty = apiProperty;
    }
}
