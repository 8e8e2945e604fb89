/*
 * Describes one response of an operation: a status code, a declared type string, whether the body
 * is a file, and an MType set separately.
 */
package jmms.core.model;

import leap.lang.meta.MType;

public class MetaResponse extends MetaObjNamed {

    protected int     status;
    protected String  type;
    protected boolean file;
    /**
     * Stays null until set. Setting the type string does not update it.
     */
    protected MType   resolvedType;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public MType getResolvedType() {
        return resolvedType;
    }

    public void setResolvedType(MType resolvedType) {
        this.resolvedType = resolvedType;
    }
}
