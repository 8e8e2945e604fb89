package jmms.engine.security;

import leap.lang.intercepting.State;
import leap.web.Request;
import leap.web.Response;
import leap.web.security.authc.AuthenticationContext;

/**
 * Custom checks for the {@link AccessMode}.
 */
public interface AccessModeChecker {
    /**
     * Checks the request against the given access mode.
     */
    State checkAccessMode(Request request, Response response, AuthenticationContext authc, AccessMode mode);
}
