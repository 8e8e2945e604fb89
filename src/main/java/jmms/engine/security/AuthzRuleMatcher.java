/*
 * Declares a test of an authorization rule against authentication state and variables.
 */
package jmms.engine.security;

import java.util.Map;

import leap.core.security.Authentication;
import leap.web.security.authc.AuthenticationContext;

public interface AuthzRuleMatcher {

    boolean match(AuthenticationContext authc, Authentication authentication, Map<String, Object> vars);

}
