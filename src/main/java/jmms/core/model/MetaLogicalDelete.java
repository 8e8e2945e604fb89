/*
 * Holds a named logical-delete setting: whether it is on, the access mode and scopes matched
 * through SecurityMatchable, the flag field name, filter and delete SQL, a skip flag, an optional
 * handler bean and a resolved field. enabled is a Boolean so unset can be told apart from false,
 * and isEnabled reads unset as off.
 */
package jmms.core.model;

import jmms.core.match.SecurityMatchable;

public class MetaLogicalDelete extends MetaObjNamed implements SecurityMatchable {

    protected Boolean   enabled;
    protected String    accessMode;
    protected String[]  scopes;
    protected String    field;
    protected String    filterSQL;
    protected String    deleteSQL;
    protected boolean   allowSkip;
    protected MetaBean  handler;
    /**
     * Set through setResolvedField, apart from the field name; nothing in this class keeps the two
     * in step.
     */
    protected MetaField resolvedField;

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Null counts as disabled, so a setting is only on when enabled is explicitly true.
     */
    public boolean isEnabled() {
        return null != enabled && enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(String accessMode) {
        this.accessMode = accessMode;
    }

    @Override
    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    /**
     * The name of the flag field (1 = deleted).
     */
    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFilterSQL() {
        return filterSQL;
    }

    public void setFilterSQL(String filterSQL) {
        this.filterSQL = filterSQL;
    }

    public String getDeleteSQL() {
        return deleteSQL;
    }

    public void setDeleteSQL(String deleteSQL) {
        this.deleteSQL = deleteSQL;
    }

    public boolean isAllowSkip() {
        return allowSkip;
    }

    public void setAllowSkip(boolean allowSkip) {
        this.allowSkip = allowSkip;
    }

    public MetaBean getHandler() {
        return handler;
    }

    public void setHandler(MetaBean handler) {
        this.handler = handler;
    }

    /**
     * Gives null both when no handler is configured and when the handler bean's getResolvedBean
     * returns null.
     */
    public Object getResolvedHandler() {
        return null == handler ? null : handler.getResolvedBean();
    }

    public MetaField getResolvedField() {
        return resolvedField;
    }

    public void setResolvedField(MetaField resolvedField) {
        this.resolvedField = resolvedField;
    }
}
