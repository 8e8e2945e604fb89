/*
 * A named access mode holding scopes and an optional checker meta bean, whose resolved bean is
 * returned only when a checker is set.
 */
package jmms.core.model;

public class MetaAccessMode extends MetaObjNamed {

    protected String[] scopes;
    protected MetaBean checker;

    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    public MetaBean getChecker() {
        return checker;
    }

    public void setChecker(MetaBean checker) {
        this.checker = checker;
    }

    public Object getResolvedChecker() {
        // Null when no checker is configured, otherwise whatever bean the meta bean has resolved.
        return null == checker ? null : checker.getResolvedBean();
    }
}
