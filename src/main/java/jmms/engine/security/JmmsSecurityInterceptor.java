/*
 * Connects API deployment to the web security layer and adjusts each request's authentication
 * after it is resolved. Before the API is created, it sets whether any request must be
 * authenticated and secures the API base path. It also rebuilds the path rules that come from HTTP
 * security definitions and ignores html pages. After authentication, postResolveAuthentication
 * applies authorization rules that add scopes, then resolves and enforces an access mode; either
 * step may stop the request. The deployed Api is stored by postDeployApi, and authorization rules
 * are skipped until it is set.
 */
package jmms.engine.security;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jmms.core.Api;
import jmms.core.ApiListener;
import jmms.core.model.MetaApi;
import jmms.core.model.authz.MetaAuthorization;
import jmms.core.model.authz.MetaHttpSecurity;
import jmms.engine.Config;

import leap.core.annotation.Inject;
import leap.core.security.Authentication;
import leap.core.security.AuthenticationWrapper;
import leap.lang.Strings;
import leap.lang.intercepting.State;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.orm.OrmContext;
import leap.web.Request;
import leap.web.Response;
import leap.web.exception.ForbiddenException;
import leap.web.route.Routes;
import leap.web.security.SecurityConfigurator;
import leap.web.security.SecurityContextHolder;
import leap.web.security.SecurityInterceptor;
import leap.web.security.authc.AuthenticationContext;
import leap.web.security.path.SecuredPath;
import leap.web.security.path.SecuredPathConfigurator;
import leap.web.security.path.SecuredPathSource;
import leap.web.security.path.SecuredRoute;
import leap.web.security.permission.PermissionManager;

public class JmmsSecurityInterceptor implements SecurityInterceptor, ApiListener {

    private static final Log log = LogFactory.get(JmmsSecurityInterceptor.class);

	@Inject
	private Config                 config;
	
	@Inject
	private SecurityConfigurator   security;
	
	@Inject
	private AccessModeResolver[]   accessModeResolvers;

	@Inject
	private PermissionManager pm;

	@Inject
	private SecuredPathSource pathSource;

	protected Api api;
	
	@Override
    public void preCreateApi(MetaApi api, OrmContext oc, Routes routes) {
        configureDefault(api);
    }
    
    protected void configureDefault(MetaApi api) {
		security.setAuthenticateAnyRequests(config.isAuthenticateAny());
		
		// Client-only access on the base path needs API security with clients enabled; this
		// default also applies to HTTP securities that do not set their own value.
		boolean defaultAllowClient = null != api.getSecurity() && api.getSecurity().isClientEnabled();
		
		SecuredPathConfigurator spc = security.paths().of(api.getBasePath() + "/**");
		
		if(defaultAllowClient) {
			spc.setAllowClientOnly(true);
		}
		
		spc.apply();

        // Path rules built from earlier MetaHttpSecurity sources are removed before the current
        // definitions are added below.
        for(SecuredPath securedPath : security.paths()) {
            if(securedPath.getSource() instanceof MetaHttpSecurity){
                security.paths().remove(securedPath);
            }
        }

		// Each definition supplies its own anonymous flag and scopes; a null client-only setting
		// falls back to the API default.
		for(MetaHttpSecurity hs : api.getHttpSecurities().values()) {
			security.paths().of(hs.getPath())
					.setAllowAnonymous(hs.getAnonymous())
					.setPermissionsAllowed(hs.getScopes())
					.setAllowClientOnly(null == hs.getAllowClientOnly() ? defaultAllowClient : hs.getAllowClientOnly())
					.apply();
		}
		
		security.ignore("/*.html");
	}

    @Override
    public void postDeployApi(Api api) {
        // Until this is called, processAuthorization returns CONTINUE without applying rules.
        this.api = api;
    }
	
	public SecuredPath resolveSecuredPath(SecurityContextHolder context) {
		// Only a route that no path rule covers is checked by its own security alone; a path rule
		// checks the route's security too (leap's DefaultSecuredPath).
		if(null != context.getRoute() && !context.getRoute().isSecurityDisabled()
				&& null == pathSource.getSecuredPath(context, context.getRequest())) {
			return new SecuredRoute(context.getRoute());
		}
		return null;
	}
	
	public State postResolveAuthentication(Request request, Response response, AuthenticationContext context) throws Throwable {
	    // Authorization runs first, so scopes merged in by rules already count when
	    // processAccessMode checks the access mode's required scopes.
	    State state = processAuthorization(request, response, context);
	    if(State.isIntercepted(state)) {
	        return state;
	    }
	    
	    state = processAccessMode(request, response, context);
	    if(State.isIntercepted(state)) {
	        return state;
	    }
	    
	    return State.CONTINUE;
	}
	
	protected State processAccessMode(Request request, Response response, AuthenticationContext context) {
		AccessMode        accessMode = null;
		AccessModeChecker checker    = null;
		// The first resolver that returns an access mode wins, and its checker may be null.
		for(AccessModeResolver resolver : accessModeResolvers) {
		    accessMode = resolver.resolveAccessMode(request);
            if(null != accessMode) {
                checker = resolver.getAccessModeChecker(accessMode);
                break;
            }
		}

        if(null != accessMode) {
            // Missing scopes throw ForbiddenException; they do not return an intercepted state.
            if(null != accessMode.getScopes() && accessMode.getScopes().length > 0) {
                String[] scopes = context.getAuthentication().getPermissions();
                if(!pm.checkPermissionImplies(accessMode.getScopes(), scopes)) {
                    throw new ForbiddenException("Access mode '" + accessMode.getName() + "' require scopes [" + Strings.join(accessMode.getScopes(), ',') + "], but [" + Strings.join(scopes,',') + "]");
                }
            }

            if(null != checker) {
                State state = checker.checkAccessMode(request, response, context, accessMode);
                if(State.isIntercepted(state)) {
                    return state;
                }
            }

            // The mode name is stored only after the scope and checker steps pass;
            // DefaultSecurityMatcher later compares it through getAccessMode.
            context.getAuthentication().setAccessMode(accessMode.getName());
        }
	    
		return State.CONTINUE;
	}
	
	/**
	 * Process {@link MetaAuthorization}.
	 */
	protected State processAuthorization(Request request, Response response, AuthenticationContext context) {
	    Authentication authc = context.getAuthentication();
	    
	    // Anonymous and unauthenticated requests get no extra scopes.
	    if(null == authc || !authc.isAuthenticated()) {
	        return State.CONTINUE;
	    }
	    
	    if(null == api) {
	        return State.CONTINUE;
	    }
	    
	    MetaAuthorization authz = api.getMeta().getAuthorization();
	    if(null == authz) {
	        return State.CONTINUE;
	    }
	    
	    List<MetaAuthorization.Rule> rules = authz.getResolvedRules();
	    if(null == rules) {
	        return State.CONTINUE;
	    }
	    
	    Map<String, Object> vars = createAuthzVariables(request, context, authc);
	    
	    // Every rule is evaluated, not only the first. Each match wraps the current authentication
	    // again with the merged permissions, so later matchers receive the updated authentication
	    // while vars still hold the original.
	    for(MetaAuthorization.Rule rule : rules) {
	        
	        AuthzRuleMatcher matcher = (AuthzRuleMatcher)rule.getMatcher();
	        
	        if(matcher.match(context, authc, vars)) {
	            MetaAuthorization.Target target = rule.getTarget();
	            String[] merged = SecurityUtils.mergePermissions(authc.getPermissions(), target.getScopes());
	            
	            log.debug("Found scopes {}, merge to {}", target.getScopes(), merged);
	            
	            authc = new JmmsAuthentication(authc);
	            authc.setPermissions(merged);
	            
	            context.setAuthentication(authc);
	        }
	        
	    }
		
		return State.CONTINUE;
	}
	
	protected Map<String, Object> createAuthzVariables(Request request, AuthenticationContext context, Authentication authc) {
	    Map<String,Object> vars = new HashMap<>();
	    vars.put("request", request);
	    vars.put("authc", authc);
	    vars.put("user", authc.getUser());
	    vars.put("client", authc.getClient());
	    return vars;
	}
	
	/**
	 * Permissions are copied from the wrapped authentication when it is built and then kept
	 * locally, so setPermissions changes only this wrapper.
	 */
	protected static final class JmmsAuthentication extends AuthenticationWrapper {
	    
	    protected String[] permissions;

        public JmmsAuthentication(Authentication wrapped) {
	        super(wrapped);
	        this.permissions = wrapped.getPermissions();
	    }
        
        @Override
        public String[] getPermissions() {
            return permissions;
        }
        
        @Override
        public void setPermissions(String... permissions) {
            this.permissions = permissions;
        }
	}
	
}
