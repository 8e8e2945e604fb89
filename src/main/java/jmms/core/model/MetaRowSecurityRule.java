/*
 * Holds one row-security rule: an enabled flag, the access mode and scopes read through
 * SecurityMatchable, and an optional link to a parent entity's rule through a named relation.
 * Resolution fills the inherited resolvedBean and resolvedParent separately. isResolved checks
 * only the former, so a rule can count as resolved while its parent link is still null.
 */
package jmms.core.model;

import jmms.core.match.SecurityMatchable;

/**
 * A row-security rule; its type ("default" unless set) names both the rule kind and the RowSecurityProvider bean.
 */
public class MetaRowSecurityRule extends MetaBean implements SecurityMatchable {

    protected Boolean  enabled;
    protected String   accessMode;
    protected String[] scopes;
    protected String   parent;
    protected String   relation;
    protected Parent   resolvedParent;

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Unset counts as disabled: both null and false return false.
     */
    public boolean isEnabled() {
        return null != enabled && enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returned as declared, and may be null. The same holds for getScopes below.
     */
    @Override
    public String getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(String accessMode) {
        this.accessMode = accessMode;
    }

    @Override
    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    /**
     * The name of the parent entity whose rule of the same type is inherited.
     */
    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    /**
     * The name of the many-to-one relation to the parent entity.
     */
    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public Parent getResolvedParent() {
        return resolvedParent;
    }

    public void setResolvedParent(Parent resolvedParent) {
        this.resolvedParent = resolvedParent;
    }

    /**
     * True once the inherited resolvedBean is non-null, whatever the state of resolvedParent.
     */
    public boolean isResolved() {
        return null != resolvedBean;
    }

    /**
     * The resolved form of the parent and relation names. It holds the parent entity, the parent's
     * id field and rule, and on this entity's side the relation and field used to reach the
     * parent. Each part is set independently and may stay null.
     */
    public static class Parent {

        protected MetaEntity          entity;
        protected MetaField           id;
        protected MetaRowSecurityRule security;
        protected MetaRelation        localRelation;
        protected MetaField           localField;

        public MetaEntity getEntity() {
            return entity;
        }

        public void setEntity(MetaEntity entity) {
            this.entity = entity;
        }

        public MetaField getId() {
            return id;
        }

        public void setId(MetaField id) {
            this.id = id;
        }

        public MetaRowSecurityRule getSecurity() {
            return security;
        }

        public void setSecurity(MetaRowSecurityRule security) {
            this.security = security;
        }

        public MetaRelation getLocalRelation() {
            return localRelation;
        }

        public void setLocalRelation(MetaRelation localRelation) {
            this.localRelation = localRelation;
        }

        public MetaField getLocalField() {
            return localField;
        }

        public void setLocalField(MetaField localField) {
            this.localField = localField;
        }
    }
}
