/*
 * Keeps an enabled flag that starts true and an optional scope array. getScopesOrEmpty gives
 * callers an array that is never null.
 */
package jmms.core.model;

/**
 * User or client authentication settings; a declared one is enabled unless it says otherwise.
 */
public class MetaSecurityAuth {

    /**
     * A single shared zero-length array, returned by every instance that has no scopes.
     */
    private static final String[] EMPTY = new String[0];

    protected boolean  enabled = true;
    protected String[] scopes;

    public MetaSecurityAuth() {
    }

    public MetaSecurityAuth(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    public String[] getScopesOrEmpty() {
        return null == scopes ? EMPTY : scopes;
    }
}
