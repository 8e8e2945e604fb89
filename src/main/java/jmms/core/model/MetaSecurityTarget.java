package jmms.core.model;

/**
 * Security of one operation (or operation group such as "read"/"write") of an entity.
 */
public class MetaSecurityTarget {

    /**
     * Boxed so that null means unset, distinct from false.
     */
    protected Boolean  anonymous;
    protected String[] scopes;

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
}
