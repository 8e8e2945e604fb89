package jmms.core.model;

/**
 * A field template: any field keys, applied to fields that name it (or match it by name when autoMapping).
 */
public class MetaDomain extends MetaField {

    /**
     * When true, fields may match this domain by name without naming it.
     */
    protected boolean autoMapping;

    public boolean isAutoMapping() {
        return autoMapping;
    }

    public void setAutoMapping(boolean autoMapping) {
        this.autoMapping = autoMapping;
    }
}
