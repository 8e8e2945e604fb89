/*
 * Holds an access mode's name, scopes and checker as final values set once in the constructor;
 * getScopes returns the same array that was passed in.
 */
package jmms.engine.security;

public class SimpleAccessMode implements AccessMode {

    protected final String            name;
    protected final String[]          scopes;
    protected final AccessModeChecker checker;

    public SimpleAccessMode(String name, String[] scopes, AccessModeChecker checker) {
        this.name = name;
        this.scopes = scopes;
        this.checker = checker;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String[] getScopes() {
        return scopes;
    }

    public AccessModeChecker getChecker() {
        return checker;
    }
}
