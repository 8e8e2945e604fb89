/*
 * Hands scripts an object describing the current OAuth2 authentication. require() reuses a copy
 * cached on the current request, or else reads the security context. It wraps an
 * OAuth2Authentication in a new OAuth2ModuleImpl and caches it on the request when one exists.
 * Every other case yields the shared EMPTY instance, whose accessors report no token and no
 * permissions.
 */
package jmms.engine.modules;

import jmms.core.Requirable;

import leap.core.RequestContext;
import leap.core.security.Authentication;
import leap.core.security.SecurityContext;
import leap.lang.Arrays2;
import leap.oauth2.webapp.authc.OAuth2Authentication;

public class OAuth2Module implements Requirable {

    /**
     * Shared result for "no OAuth2 authentication": isExists() is false and getAccessToken() is
     * null; it is never stored on the request, so the next call checks the security context again.
     */
    private final OAuth2ModuleImpl EMPTY = new OAuth2ModuleImpl(this, null);

    @Override
    public Object require() {
        RequestContext rc = RequestContext.tryGetCurrent();
        if(null != rc) {
            // The cache key is the class name, so only one resolved module is kept per request.
            OAuth2ModuleImpl module = (OAuth2ModuleImpl) rc.getAttribute(OAuth2ModuleImpl.class.getName());
            if(null != module) {
                return module;
            }
        }

        SecurityContext sc = SecurityContext.tryGetCurrent();
        if(null == sc) {
            return EMPTY;
        }

        Authentication authc = sc.getAuthentication();
        if(!(authc instanceof OAuth2Authentication)) {
            return EMPTY;
        }

        OAuth2ModuleImpl module = new OAuth2ModuleImpl(this, (OAuth2Authentication) authc);

        if(null != rc) {
            rc.setAttribute(OAuth2ModuleImpl.class.getName(), module);
        }
        return module;
    }

    /**
     * A null authc marks the empty state, and each accessor checks for it before reading the
     * authentication.
     */
    protected static final class OAuth2ModuleImpl implements Requirable {

        final OAuth2Module  module;
        final OAuth2Authentication authc;

        public OAuth2ModuleImpl(OAuth2Module module, OAuth2Authentication authc) {
            this.module = module;
            this.authc = authc;
        }

        public boolean isExists() {
            return null != authc;
        }

        public String getAccessToken() {
            return null == authc ? null : authc.getCredentials().getToken();
        }

        /**
         * Never returns null: a missing authentication or a null permission array both give an
         * empty array.
         */
        public String[] getPermissions() {
            return null == authc ? Arrays2.EMPTY_STRING_ARRAY :
                    null == authc.getPermissions() ? Arrays2.EMPTY_STRING_ARRAY :
                            authc.getPermissions();
        }

        /**
         * Delegates back to the owning module so the result is resolved again against the current
         * request and security context.
         */
        @Override
        public Object require() {
            return module.require();
        }
    }
}
