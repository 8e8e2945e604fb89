/*
 * Resolves the tenant id from the current security context's authentication. It tries each
 * configured property name against the user principal's properties first, then against the client
 * principal's. The first non-null value, converted with toString, is the tenant; null means none
 * was found or nobody is authenticated.
 */
package jmms.engine.tenant;

import leap.core.security.Authentication;
import leap.core.security.ClientPrincipal;
import leap.core.security.SecurityContext;
import leap.core.security.UserPrincipal;

/**
 * 从认证体中获取Tenant属性.
 */
public class AuthcTenantResolver implements TenantResolver {

    /**
     * Checked in array order, so earlier names take precedence within the user and within the
     * client.
     */
    protected final String[] properties;

    public AuthcTenantResolver(String[] properties) {
        this.properties = properties;
    }

    @Override
    public String resolveTenant(TenantContext context) {
        SecurityContext sc = SecurityContext.tryGetCurrent();
        if(null == sc) {
            return null;
        }

        Authentication authc = sc.getAuthentication();
        // An authentication that exists but is not authenticated gives no tenant, even if it
        // carries principals.
        if(null == authc || !authc.isAuthenticated()){
            return null;
        }

        //Resolve from user
        UserPrincipal user = authc.getUser();
        if(null != user){
            for(String property : properties) {
                Object value = user.getProperties().get(property);
                if(null != value) {
                    return value.toString();
                }
            }
        }

        //resolve from client
        ClientPrincipal client = authc.getClient();
        // Reached only when the user is null or none of its properties match; a user value always
        // wins over a client value.
        if(null != client) {
            for(String property : properties) {
                Object value = client.getProperties().get(property);
                if(null != value) {
                    return value.toString();
                }
            }
        }

        return null;
    }
}
