package jmms.engine.security;

/**
 * The access mode for resolving the authentication method.
 */
public interface AccessMode {

    /**
     * Returns the name of the access mode.
     */
    String getName();

    /**
     * Returns the related scopes.
     */
    String[] getScopes();
}
