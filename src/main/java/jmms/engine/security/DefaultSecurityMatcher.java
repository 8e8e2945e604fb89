/*
 * Tests whether the current security context meets a matchable's access-mode and scope
 * requirements. The access mode is checked first, then the scopes against the authentication's
 * permissions through the permission manager. The security context is looked up lazily at most
 * once and reused by both checks. If a requirement is set but there is no context, an error is
 * logged and the match fails. A matchable with neither requirement always matches.
 */
package jmms.engine.security;

import jmms.core.match.SecurityMatchable;

import leap.core.annotation.Inject;
import leap.core.security.Authentication;
import leap.core.security.SecurityContext;
import leap.lang.Strings;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.web.security.permission.PermissionManager;

public class DefaultSecurityMatcher implements SecurityMatcher {

	private static final Log log = LogFactory.get(DefaultSecurityMatcher.class);

	@Inject
	protected PermissionManager pm;
	
	@Override
	public boolean match(SecurityMatchable matchable) {
		SecurityContext securityContext = null;
		
		if(!Strings.isEmpty(matchable.getAccessMode())) {
			
			securityContext = SecurityContext.tryGetCurrent();
			
			if(null == securityContext) {
				log.error("No security context, can't test access mode '" + matchable.getAccessMode() + "'");
				return false;
			}
			
			Authentication authc = securityContext.getAuthentication();
			if(!matchAccessMode(matchable.getAccessMode(), authc.getAccessMode())) {
				log.debug("Access mode '{}' did not match '{}'", authc.getAccessMode(), matchable.getAccessMode());
				return false;
			}
		}
		
		// Required scopes are compared with the authentication's permissions, not its scopes.
		if(null != matchable.getScopes() && matchable.getScopes().length > 0) {
			if(null == securityContext) {
				securityContext = SecurityContext.tryGetCurrent();
			
				if(null == securityContext) {
					log.error("No security context, can't test scopes '" + Strings.join(matchable.getScopes(), ',') + "'");
					return false;
				}
			}
			
			Authentication authc = securityContext.getAuthentication();
			String[] scopes = authc.getPermissions();
			if(!pm.checkPermissionImplies(matchable.getScopes(), scopes)) {
				log.debug("Scopes {} did not match {}", scopes, matchable.getScopes());
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * An expected value of "none" requires no access mode on the authentication, so null or empty
	 * passes. Any other value must equal the actual mode exactly, with case.
	 */
	protected boolean matchAccessMode(String expected, String actual) {
	    if(Strings.isEmpty(expected)) {
	        return true;
	    }
	    
	    if("none".equalsIgnoreCase(expected)) {
	        return Strings.isEmpty(actual);
	    }else{
	        return Strings.equals(expected, actual);
	    }
	}
	
}
