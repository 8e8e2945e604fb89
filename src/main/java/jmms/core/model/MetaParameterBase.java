/*
 * Adds a format name, a file flag, a default value and a resolved MType to the validation
 * settings.
 */
package jmms.core.model;

import leap.lang.meta.MType;

/**
 * Common part of operation parameters and model properties.
 */
public class MetaParameterBase extends MetaObjValidated {

    /**
     * Only the name as text; MetaObjValidated separately holds a MetaFormat object in
     * resolvedFormat.
     */
    protected String  format;
    protected boolean file;
    /**
     * Typed Object so a default of any type can be held.
     */
    protected Object  defaults;
    protected MType   resolvedType;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public Object getDefaults() {
        return defaults;
    }

    public void setDefaults(Object defaults) {
        this.defaults = defaults;
    }

    public MType getResolvedType() {
        return resolvedType;
    }

    public void setResolvedType(MType resolvedType) {
        this.resolvedType = resolvedType;
    }
}
