/*
 * Reads files in the "security" directory into access modes, authorization rules, HTTP security
 * entries and scopes, dispatching each file by its base name. Each read method returns true when
 * the name matched, and readMeta stops at the first match. postProcess then resolves access mode
 * checkers and expands the authorization's per-user and per-client targets into matcher-backed
 * rules. parseMethodAndPath and MethodAndPath split and rebuild "METHOD path" keys.
 */
package jmms.engine.reader;

import jmms.core.MetaResource;
import jmms.core.MetaSource;
import jmms.core.model.MetaAccessMode;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaScope;
import jmms.core.model.authz.MetaAuthorization;
import jmms.core.model.authz.MetaHttpSecurity;
import jmms.engine.Context;
import jmms.engine.MetaProcessor;
import jmms.engine.MetaReader;
import jmms.engine.Utils;
import jmms.engine.security.AccessModeChecker;
import jmms.engine.security.SimpleAuthzRuleMatcher;

import leap.core.annotation.Inject;
import leap.core.el.ExpressionLanguage;
import leap.core.spring.ExpressionFactory;
import leap.lang.Strings;
import leap.lang.expression.Expression;
import leap.lang.resource.Resource;

public class SecurityMetaReader extends AbstractReader implements MetaReader, MetaProcessor {

    @Inject
    protected ExpressionLanguage el;
    @Inject
    protected ExpressionFactory<Expression> ef;

    @Override
    public void readMeta(MetaSource source, Context context, MetaApi api) {
        for(MetaResource mr : source.getDirFiles("security")) {
            Resource resource = mr.getReal();

            // The order is accessModes, authorization, http, scopes; a file whose name matches
            // none of these is ignored.
            if(readAccessModes(context, api, resource)){
                continue;
            }

            if(readAuthorizations(context, api, resource)) {
                continue;
            }

            if(readHttpSecurities(context, api, resource)){
                continue;
            }

            if(readScopes(context, api, resource)){
                continue;
            }
        }
    }

    @Override
    public void postProcess(Context context, MetaApi api) {
        processAccessModes(context, api);
        processAuthorizations(context, api);
    }

    protected boolean readAccessModes(Context context, MetaApi api, Resource resource) {
        return readJsonOrYamlEqName(resource, "accessModes", filename ->{
            decodeMap(resource, MetaAccessMode.class, (name, am) -> {
                // Null entries in the map are skipped and do not remove an access mode added
                // earlier.
                if(null == am){
                    return;
                }
                api.addAccessMode(am);
            });
        });
    }

    protected void processAccessModes(Context context, MetaApi api) {
        api.getAccessModes().values().forEach(am -> {
            Utils.exec(am, () -> {
                if(null != am.getChecker()){
                    // Only access modes that declare a checker are resolved, as AccessModeChecker
                    // beans labelled by access mode name.
                    resolveMetaBean(api, am, am.getChecker(), null, AccessModeChecker.class, "accessMode[" + am.getName() + "]");
                }
            });
        });
    }

    protected boolean readAuthorizations(Context context, MetaApi api, Resource resource) {
        return readJsonOrYamlEqName(resource, "authorization", filename ->{
            decodeObj(resource, MetaAuthorization.class, authz -> {
                if(null != authz.getRules()){
                    authz.getRules().forEach(r -> {
                        // Matchers are attached while reading, so these rules already have them
                        // when processAuthorizations adds them to the resolved list.
                        r.setMatcher(new SimpleAuthzRuleMatcher(el,r));
                    });
                }
                // A later file extends the authorization read earlier unless it sets override, in
                // which case it replaces it.
                if(null != api.getAuthorization() && !authz.isOverride()){
                    api.getAuthorization().applyExtension(authz);
                }else{
                    api.setAuthorization(authz);
                }
            });
        });
    }

    protected void processAuthorizations(Context context, MetaApi api) {
        MetaAuthorization authz = api.getAuthorization();
        if(null == authz){
            return;
        }

        if(null != authz.getUsers()){
            // Each user entry becomes its own rule naming just that user with the mapped target;
            // clients below are handled the same way.
            authz.getUsers().forEach((u,t) -> {
                MetaAuthorization.Rule r = new MetaAuthorization.Rule();
                r.setUsers(new String[] { u });
                r.setTarget(t);
                r.setMatcher(new SimpleAuthzRuleMatcher(el, r));
                authz.mustGetResolvedRules().add(r);
            });
        }

        if(null != authz.getClients()){
            authz.getClients().forEach((c,t) -> {
                MetaAuthorization.Rule r = new MetaAuthorization.Rule();
                r.setClients(new String[] { c});
                r.setTarget(t);
                r.setMatcher(new SimpleAuthzRuleMatcher(el, r));
                authz.mustGetResolvedRules().add(r);
            });
        }

        if(null != authz.getRules()){
            // Declared rules are added after the user and client rules, so the resolved list holds
            // user rules first, then client rules, then declared rules.
            authz.mustGetResolvedRules().addAll(authz.getRules());
        }
    }

    protected boolean readHttpSecurities(Context context, MetaApi api, Resource resource) {
        return readJsonOrYamlEqName(resource, "http", filename ->{
            decodeMap(resource, MetaHttpSecurity.class, (key, hs) ->{
                // A null value removes the entry of that key, so a later file can delete an HTTP
                // security read earlier.
                if(null == hs) {
                    api.getHttpSecurities().remove(key);
                    return;
                }

                // Without an explicit path, the map key serves as the path.
                if(Strings.isEmpty(hs.getPath())) {
                    hs.setPath(key);
                }

                validator.validate("httpSecurities[" + key + "]", hs);

                api.getHttpSecurities().put(key, hs);
            });
        });
    }

    protected boolean readScopes(Context context, MetaApi api, Resource resource) {
        return readJsonOrYamlEqName(resource, "scopes", filename -> {
            decodeMap(resource, MetaScope.class, (name, scope) -> {
                if(!Strings.isEmpty(scope.getExpr())){
                    Expression expr;
                    try {
                        // Scope expressions are compiled once here; a failure names the expression
                        // and scope in the error.
                        expr = ef.createExpression(scope.getExpr());
                    } catch (RuntimeException e){
                        throw new IllegalStateException("Invalid expr --> "+scope.getExpr()+" <-- of scope '"+scope.getName()+"'", e);
                    }
                    scope.setResolvedExpr(expr);
                }
                api.addScope(scope);
            });
        });
    }

    protected static MethodAndPath parseMethodAndPath(String s) {
        String[] parts = Strings.splitWhitespaces(s);
        // "GET /users" splits into method "GET" and path "/users"; any other count of parts, e.g.
        // "/users", keeps the whole string as the path with no method.
        if(parts.length == 2) {
            return new MethodAndPath(parts[0], parts[1]);
        }else{
            return new MethodAndPath(null, s);
        }
    }

    protected static final class MethodAndPath {

        protected final String method;
        protected final String path;

        public MethodAndPath(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String key() {
            // Rebuilds "GET /users" when a method is present and just "/users" otherwise.
            return Strings.isEmpty(method) ? path : method + " " + path;
        }
    }
}
