/*
 * Holds a row security setup for an entity. The declared part is query, filter, role field,
 * operations and roles. The "resolved" fields, the users flags and the parent entity and relation
 * are set later through setters. Nothing is computed here: the class stores values and returns
 * them, and getResolvedRole and isResolvedNone turn unset state into null or false.
 */
package jmms.engine.security;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaRelation;
import jmms.core.model.MetaRole;

import leap.core.validation.annotations.Required;
import leap.lang.New;
import leap.lang.Strings;
import leap.lang.collection.WrappedCaseInsensitiveMap;
import leap.lang.convert.StringParsable;

public class DefaultRowSecurityConfig {

    /**
     * The four operations in fixed insertion order; the set is unmodifiable, so callers must copy
     * it before changing it.
     */
    public static final Set<String> ALL_OPS = Collections.unmodifiableSet(New.linkedHashSet(new String[]{"read", "create", "update", "delete"}));

    protected String query;

    protected String filter;

    protected RoleField roleField;

    protected Set<String> ops;

    /**
     * Starts as an empty map, so hasRoles is false until roles are set.
     */
    protected Map<String, MetaRole> roles = WrappedCaseInsensitiveMap.create();

    //resolved
    protected String resolvedQuery;

    @Required
    protected String resolvedFilter;

    /**
     * Boxed, so an unresolved state (null) can be told apart from false; isResolvedNone reads null
     * as false.
     */
    protected Boolean resolvedNone;

    protected Map<String, MetaRole> resolvedAllRoles;

    protected Set<String> resolvedAllOps;

    /**
     * Initialised here and never replaced by a setter, so getResolvedRoleOps and
     * addResolvedRoleOps always work on this same map.
     */
    protected Map<String, RoleOps> resolvedRoleOps = WrappedCaseInsensitiveMap.create();

    protected boolean usersRoleExists;

    protected boolean usersCanFind;

    protected boolean usersCanQuery;

    protected boolean resolvedByParent;

    protected MetaEntity parentEntity;

    protected MetaRelation relation;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public RoleField getRoleField() {
        return roleField;
    }

    public void setRoleField(RoleField roleField) {
        this.roleField = roleField;
    }

    public Set<String> getOps() {
        return ops;
    }

    public void setOps(Set<String> ops) {
        this.ops = ops;
    }

    public boolean hasRoles() {
        return null != roles && !roles.isEmpty();
    }

    public Map<String, MetaRole> getRoles() {
        return roles;
    }

    public void setRoles(Map<String, MetaRole> roles) {
        // Each unnamed role takes its map key as its name, e.g. key "manager" with no name gives a
        // role named "manager". This changes the caller's role objects. The null check guards only
        // this naming loop, and the map is still passed to create when it is null.
        if (null != roles) {
            roles.forEach((k, r) -> {
                if (Strings.isEmpty(r.getName())) {
                    r.setName(k);
                }
            });
        }

        this.roles = WrappedCaseInsensitiveMap.create(roles);
    }

    public MetaRole getResolvedRole(String name) {
        // Returns null both before the roles are resolved and for an unknown name.
        return null == resolvedAllRoles ? null : resolvedAllRoles.get(name);
    }

    public Map<String, MetaRole> getResolvedAllRoles() {
        return resolvedAllRoles;
    }

    public void setResolvedAllRoles(Map<String, MetaRole> resolvedAllRoles) {
        this.resolvedAllRoles = resolvedAllRoles;
    }

    /**
     * Operations and roles are not checked, so a config with only ops or only roles still counts
     * as all empty.
     */
    public boolean isAllEmpty() {
        return Strings.isEmpty(query) && Strings.isEmpty(filter) && null == roleField;
    }

    public boolean isUsersRoleExists() {
        return usersRoleExists;
    }

    public void setUsersRoleExists(boolean usersRoleExists) {
        this.usersRoleExists = usersRoleExists;
    }

    public Set<String> getResolvedAllOps() {
        return resolvedAllOps;
    }

    public void setResolvedAllOps(Set<String> resolvedAllOps) {
        this.resolvedAllOps = resolvedAllOps;
    }

    public RoleOps getResolvedRoleOps(String name) {
        // Null when no ops were added under this name.
        return resolvedRoleOps.get(name);
    }

    public Map<String, RoleOps> getResolvedRoleOps() {
        return resolvedRoleOps;
    }

    public void addResolvedRoleOps(String name, RoleOps role) {
        resolvedRoleOps.put(name, role);
    }

    public boolean isUsersCanFind() {
        return usersCanFind;
    }

    public void setUsersCanFind(boolean usersCanFind) {
        this.usersCanFind = usersCanFind;
    }

    public boolean isUsersCanQuery() {
        return usersCanQuery;
    }

    public void setUsersCanQuery(boolean usersCanQuery) {
        this.usersCanQuery = usersCanQuery;
    }

    public String getResolvedQuery() {
        return resolvedQuery;
    }

    public void setResolvedQuery(String resolvedQuery) {
        this.resolvedQuery = resolvedQuery;
    }

    public String getResolvedFilter() {
        return resolvedFilter;
    }

    public void setResolvedFilter(String resolvedFilter) {
        this.resolvedFilter = resolvedFilter;
    }

    public boolean isResolvedNone() {
        return null != resolvedNone && resolvedNone;
    }

    public Boolean getResolvedNone() {
        return resolvedNone;
    }

    public void setResolvedNone(Boolean resolvedNone) {
        this.resolvedNone = resolvedNone;
    }

    public boolean isResolvedByParent() {
        return resolvedByParent;
    }

    public void setResolvedByParent(boolean resolvedByParent) {
        this.resolvedByParent = resolvedByParent;
    }

    public MetaEntity getParentEntity() {
        return parentEntity;
    }

    public void setParentEntity(MetaEntity parentEntity) {
        this.parentEntity = parentEntity;
    }

    public MetaRelation getRelation() {
        return relation;
    }

    public void setRelation(MetaRelation relation) {
        this.relation = relation;
    }

    /**
     * Names a field holding a role; a plain string names both the field and its role.
     */
    public static final class RoleField implements StringParsable {

        @Required
        protected String name;

        @Required
        protected String role;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }

        @Override
        public void parseString(String s) {
            // E.g. "owner" sets both the field name and the role to "owner".
            this.name = s;
            this.role = s;
        }
    }

    /**
     * Holds the set of operations resolved for one role, stored as given.
     */
    public static final class RoleOps {

        protected Set<String> ops;

        public RoleOps() {
        }

        public RoleOps(Set<String> ops) {
            this.ops = ops;
        }

        public Set<String> getOps() {
            return ops;
        }

        public void setOps(Set<String> ops) {
            this.ops = ops;
        }
    }
}
