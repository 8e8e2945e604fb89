/*
 * Holds multi-tenant settings: an on/off flag, the tenant field, the authentication properties, a
 * default tenant, included and excluded entity names, and rules by name. The two sets and the rule
 * map start empty, and their setters turn null into a new empty collection, so readers can use
 * them without null checks. Each keeps insertion order.
 */
package jmms.core.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Multi-tenancy of the api (all settings) or of an entity (rules only).
 */
public class MetaMultiTenant {

    public static final String MULTI_TENANT_DISABLED_ATTR = "jmms.multiTenantDisabled";

    /**
     * A plain boolean, so a setting that never sets it is disabled.
     */
    protected boolean                          enabled;
    protected TenantField                      field;
    protected String[]                         authcProperties;
    protected String                           defaultTenant;
    protected Set<String>                      includedEntities = new LinkedHashSet<>();
    protected Set<String>                      excludedEntities = new LinkedHashSet<>();
    protected Map<String, MetaMultiTenantRule> rules            = new LinkedHashMap<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public TenantField getField() {
        return field;
    }

    public void setField(TenantField field) {
        this.field = field;
    }

    /**
     * Authentication properties tried for the tenant id.
     */
    public String[] getAuthcProperties() {
        return authcProperties;
    }

    public void setAuthcProperties(String[] authcProperties) {
        this.authcProperties = authcProperties;
    }

    public String getDefaultTenant() {
        return defaultTenant;
    }

    public void setDefaultTenant(String defaultTenant) {
        this.defaultTenant = defaultTenant;
    }

    public Set<String> getIncludedEntities() {
        return includedEntities;
    }

    public void setIncludedEntities(Set<String> includedEntities) {
        // Null is replaced with a new empty set rather than stored, keeping getIncludedEntities
        // non-null; the excluded set is handled the same way.
        this.includedEntities = null == includedEntities ? new LinkedHashSet<>() : includedEntities;
    }

    public Set<String> getExcludedEntities() {
        return excludedEntities;
    }

    public void setExcludedEntities(Set<String> excludedEntities) {
        this.excludedEntities = null == excludedEntities ? new LinkedHashSet<>() : excludedEntities;
    }

    public Map<String, MetaMultiTenantRule> getRules() {
        return rules;
    }

    public void setRules(Map<String, MetaMultiTenantRule> rules) {
        // As with the entity sets, null becomes a new empty ordered map, so getRules never returns
        // null.
        this.rules = null == rules ? new LinkedHashMap<>() : rules;
    }

    /**
     * The tenant field added to (or merged into) every included entity.
     */
    public static class TenantField extends MetaField {

    }
}
