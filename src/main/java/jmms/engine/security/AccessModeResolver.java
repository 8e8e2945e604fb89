package jmms.engine.security;

import leap.web.Request;

/**
 * Resolves the {@link AccessMode}.
 */
public interface AccessModeResolver {
    /**
     * Resolve the actual request {@link AccessMode} of the request,
     * or null if there is no specified {@link AccessMode} configuration.
     */
    AccessMode resolveAccessMode(Request request);

    /**
     * Returns the {@link AccessModeChecker} of the access mode.
     */
    AccessModeChecker getAccessModeChecker(AccessMode accessMode);
}
