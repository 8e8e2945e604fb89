/*
 * Binds "$user", "$client" and "$authc" for each script from the current SecurityContext.
 * Anonymous defaults stand in for any missing value, so scripts never see null for these three.
 */
package jmms.engine.js.variable;

import javax.script.Bindings;
import javax.script.ScriptException;

import jmms.core.variables.ClientVariable;
import jmms.engine.js.JsEngine;
import jmms.engine.js.JsVariableProvider;

import leap.core.security.Anonymous;
import leap.core.security.ClientPrincipal;
import leap.core.security.SecurityContext;
import leap.core.security.UserPrincipal;
import leap.web.security.authc.SimpleAuthentication;

public class SecurityVariableProvider implements JsVariableProvider {

    /**
     * A single shared instance is used whenever no user is available.
     */
    private static final UserPrincipal ANONYMOUS_USER = new Anonymous();

    @Override
    public void initScriptVariables(JsEngine engine, Bindings bindings) throws ScriptException {
        UserPrincipal  user   = null;
        ClientPrincipal client = null;
        Object authc  = null;

        SecurityContext sc = SecurityContext.tryGetCurrent();
        // With no security context, all three values stay null and every default below applies.
        if(null != sc) {
            user   = sc.getUser();
            client = sc.getClient();
            authc  = sc.getAuthentication();
        }

        if(null == user) {
            user = ANONYMOUS_USER;
        }
        if(null == client) {
            client = ClientVariable.ANONYMOUS;
        }
        // The substitute authentication is built from the user and client after they have been
        // defaulted, so it matches $user and $client. For that reason those two defaults must run
        // before this block.
        if(null == authc) {
            SimpleAuthentication sa = new SimpleAuthentication(user);
            sa.setClientPrincipal(client);

            authc = sa;
        }

        bindings.put("$user",   user);
        bindings.put("$client", client);
        bindings.put("$authc",  authc);
    }

}
