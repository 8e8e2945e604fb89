/*
 * One multi-tenant rule: the access mode and scopes it is matched on through SecurityMatchable,
 * and an enabled flag.
 */
package jmms.core.model;

import jmms.core.match.SecurityMatchable;

public class MetaMultiTenantRule implements SecurityMatchable {

    /**
     * A Boolean so a rule can leave enabled unset, distinct from false; no helper in this class
     * maps null to a value.
     */
    protected Boolean  enabled;
    protected String   accessMode;
    protected String[] scopes;

    public Boolean getEnabled() {
        return enabled;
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
}
