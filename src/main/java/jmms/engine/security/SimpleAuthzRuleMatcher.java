package jmms.engine.security;

import java.util.Map;

import jmms.core.model.authz.MetaAuthorization;

import leap.core.el.ExpressionLanguage;
import leap.core.security.Authentication;
import leap.core.security.ClientPrincipal;
import leap.core.security.UserPrincipal;
import leap.lang.Arrays2;
import leap.web.security.authc.AuthenticationContext;

/**
 * Matches when the user (by name, login name or id) is one of the rule's users, or the client (by
 * id) one of its clients.
 */
public class SimpleAuthzRuleMatcher implements AuthzRuleMatcher {

    protected final MetaAuthorization.Rule rule;

    public SimpleAuthzRuleMatcher(ExpressionLanguage el, MetaAuthorization.Rule rule) {
        this.rule = rule;
    }

    @Override
    public boolean match(AuthenticationContext context, Authentication authc, Map<String, Object> vars) {
        UserPrincipal user = authc.getUser();
        // An anonymous user never matches by user, even if listed, and falls through to the client
        // check.
        if (null != user && !user.isAnonymous() &&
                Arrays2.containsAny(rule.getUsers(), user.getName(), user.getLoginName(), user.getIdAsString())) {
            return true;
        }

        ClientPrincipal client = authc.getClient();
        // A client is matched by its id only, never by name.
        if (null != client && Arrays2.containsAny(rule.getClients(), client.getIdAsString())) {
            return true;
        }

        // Neither a listed user nor a listed client.
        return false;
    }
}
