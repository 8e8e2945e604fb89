/*
 * Plain settings for one path pattern: anonymous access, required scopes and whether client-only
 * access is allowed.
 */
package jmms.core.model.authz;

/**
 * Security of the http paths matching a pattern (security/http.*).
 */
public class MetaHttpSecurity {

    protected String   path;
    /**
     * These flags are Boolean, so null means undeclared, which is distinct from an explicit false.
     */
    protected Boolean  anonymous;
    protected String[] scopes;
    protected Boolean  allowClientOnly;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Boolean getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(Boolean anonymous) {
        this.anonymous = anonymous;
    }

    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    public Boolean getAllowClientOnly() {
        return allowClientOnly;
    }

    public void setAllowClientOnly(Boolean allowClientOnly) {
        this.allowClientOnly = allowClientOnly;
    }
}
