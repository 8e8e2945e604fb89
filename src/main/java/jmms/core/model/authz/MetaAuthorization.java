/*
 * Collects authorization entries: a list of rules that tie user and client names to a target of
 * scopes, plus maps of targets keyed by user or client name. applyExtension merges several sources
 * by appending rules and overlaying map entries. resolvedRules is a separate list filled later
 * through mustGetResolvedRules, and each Rule's matcher slot holds its resolved matcher.
 */
package jmms.core.model.authz;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Grants extra scopes to matching users/clients (security/authorization.*).
 */
public class MetaAuthorization {

    /**
     * applyExtension neither reads nor copies this flag.
     */
    protected boolean             override;
    protected List<Rule>          rules;
    protected Map<String, Target> users;
    protected Map<String, Target> clients;
    protected List<Rule>          resolvedRules;

    public boolean isOverride() {
        return override;
    }

    public void setOverride(boolean override) {
        this.override = override;
    }

    public List<Rule> getRules() {
        return rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    public Map<String, Target> getUsers() {
        return users;
    }

    public void setUsers(Map<String, Target> users) {
        this.users = users;
    }

    public Map<String, Target> getClients() {
        return clients;
    }

    public void setClients(Map<String, Target> clients) {
        this.clients = clients;
    }

    /**
     * Null until the rules are resolved.
     */
    public List<Rule> getResolvedRules() {
        return resolvedRules;
    }

    /**
     * Creates the list on the first call and returns that same list afterwards, so callers add to
     * it directly.
     */
    public List<Rule> mustGetResolvedRules() {
        if(null == resolvedRules) {
            resolvedRules = new ArrayList<>();
        }
        return resolvedRules;
    }

    /**
     * Adds the rules, users and clients of a later file; a user or client given again takes the later target.
     */
    public void applyExtension(MetaAuthorization ext) {
        // Each part is merged only when the extension has it. A missing collection on this side is
        // created first, so this object may start with all parts null.
        if(null != ext.getRules()) {
            if(null == rules) {
                rules = new ArrayList<>();
            }
            // Rules are appended, so duplicates across files are kept and their order follows the
            // order of applyExtension calls.
            rules.addAll(ext.getRules());
        }
        if(null != ext.getUsers()) {
            if(null == users) {
                users = new LinkedHashMap<>();
            }
            // When the map is created here it is a LinkedHashMap. There, an overwritten key keeps
            // its original position while its target is replaced.
            users.putAll(ext.getUsers());
        }
        if(null != ext.getClients()) {
            if(null == clients) {
                clients = new LinkedHashMap<>();
            }
            clients.putAll(ext.getClients());
        }
    }

    public static class Rule {

        protected String[] users;
        protected String[] clients;
        protected Target   target;
        /**
         * Null until resolution sets it; callers must cast it.
         */
        protected Object   matcher;

        public String[] getUsers() {
            return users;
        }

        public void setUsers(String[] users) {
            this.users = users;
        }

        public String[] getClients() {
            return clients;
        }

        public void setClients(String[] clients) {
            this.clients = clients;
        }

        public Target getTarget() {
            return target;
        }

        public void setTarget(Target target) {
            this.target = target;
        }

        /**
         * The resolved rule matcher (an engine AuthzRuleMatcher).
         */
        public Object getMatcher() {
            return matcher;
        }

        public void setMatcher(Object matcher) {
            this.matcher = matcher;
        }
    }

    /**
     * The scopes granted by a rule or by a user or client entry.
     */
    public static class Target {

        protected String[] scopes;

        public String[] getScopes() {
            return scopes;
        }

        public void setScopes(String[] scopes) {
            this.scopes = scopes;
        }
    }
}
