/*
 * Reads the API's authorization settings and HTTP security entries from security/ resources and,
 * in postProcess, flattens them into one list of resolved authorization rules. Every rule gets a
 * SimpleAuthzRuleMatcher built with the injected expression language. Authorization resources
 * merge into or replace the API's current settings in resource order, and postProcess must run
 * after all of them are read.
 */
package jmms.engine.reader;

import java.util.Map;

import jmms.core.model.MetaApi;
import jmms.core.model.authz.MetaAuthorization;
import jmms.core.model.authz.MetaHttpSecurity;
import jmms.engine.security.SimpleAuthzRuleMatcher;

import leap.core.annotation.Inject;
import leap.core.el.ExpressionLanguage;
import leap.lang.Strings;
import leap.lang.resource.Resource;

public class AuthzReader extends AbstractReader {

    @Inject
    private ExpressionLanguage el;

    public void readAuthorization(MetaApi api) {
        for (Resource resource: cfg.getResources("security/authorization.*")) {
            readAuthorization(api, resource);
        }
    }

    public void readAuthorization(MetaApi api, Resource resource) {
        MetaAuthorization authz = decodeMapAndConvert(resource, MetaAuthorization.class);
        if (null == authz) {
            return;
        }
        validator.validate(authz);

        if (null != authz.getRules()) {
            // Rules from the file get their matchers now; rules created in postProcess get theirs
            // there.
            authz.getRules().forEach((rule) -> rule.setMatcher(new SimpleAuthzRuleMatcher(el, rule)));
        }

        // When the API has no settings yet, these are set directly. Otherwise a later resource
        // extends the existing settings, unless it sets override, in which case it replaces them.
        if (null != api.getAuthorization() && !authz.isOverride()) {
            api.getAuthorization().applyExtension(authz);
        } else {
            api.setAuthorization(authz);
        }
    }

    public void postProcess(MetaApi api) {
        MetaAuthorization authz = api.getAuthorization();
        if (null == authz) {
            return;
        }

        // The resolved order is one rule per user entry, then one per client entry, then the
        // explicitly written rules.
        if (null != authz.getUsers()) {
            authz.getUsers().forEach((u, t) -> {
                MetaAuthorization.Rule rule = new MetaAuthorization.Rule();
                rule.setUsers(new String[] {u});
                rule.setTarget(t);
                rule.setMatcher(new SimpleAuthzRuleMatcher(el, rule));
                authz.mustGetResolvedRules().add(rule);
            });
        }

        if (null != authz.getClients()) {
            authz.getClients().forEach((c, t) -> {
                MetaAuthorization.Rule rule = new MetaAuthorization.Rule();
                rule.setClients(new String[] {c});
                rule.setTarget(t);
                rule.setMatcher(new SimpleAuthzRuleMatcher(el, rule));
                authz.mustGetResolvedRules().add(rule);
            });
        }

        if (null != authz.getRules()) {
            authz.mustGetResolvedRules().addAll(authz.getRules());
        }
    }

    public void readHttpSecurities(MetaApi api) {
        for (Resource resource : cfg.getResources("security/http.*")) {
            readHttpSecurities(api, resource);
        }
    }

    public void readHttpSecurities(MetaApi api, Resource resource) {
        Map<String, MetaHttpSecurity> httpSecurities = decodeMap(resource, MetaHttpSecurity.class);
        if (null == httpSecurities) {
            return;
        }

        httpSecurities.forEach((key, hs) -> {
            // A null entry deletes the security read earlier under the same key, so a later
            // resource can drop it.
            if (null == hs) {
                api.getHttpSecurities().remove(key);
                return;
            }

            // The key doubles as the path when none is given.
            if (Strings.isEmpty(hs.getPath())) {
                hs.setPath(key);
            }

            validator.validate("httpSecurities[" + key + "]", hs);
            api.getHttpSecurities().put(key, hs);
        });
    }

    static protected class MethodAndPath {

        protected final String method;
        protected final String path;

        public MethodAndPath(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String key() {
            return Strings.isEmpty(method) ? path : method + " " + path;
        }
    }

    /**
     * Exactly two whitespace-separated parts are read as method and path, e.g. "GET /users" gives
     * key "GET /users". Any other count keeps the whole string as the path with no method, so
     * "/users" gives key "/users".
     */
    protected static MethodAndPath parseMethodAndPath(String s) {
        String[] parts = Strings.splitWhitespaces(s);
        if (parts.length == 2) {
            return new MethodAndPath(parts[0], parts[1]);
        }else{
            return new MethodAndPath(null, s);
        }
    }
}
