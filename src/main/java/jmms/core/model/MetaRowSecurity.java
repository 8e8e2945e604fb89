/*
 * Extends the rule type with a map from operation names to scope arrays, a map of named rules and
 * parsed operation permissions. The rules map starts as an empty insertion-ordered map, while ops
 * and opsPerms stay null until set.
 */
package jmms.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The row security of an entity: scopes per operation and the rules. The older readers use it as a rule itself.
 */
public class MetaRowSecurity extends MetaRowSecurityRule {

    /**
     * Attribute key used to flag disabled row security; this class only defines the name.
     */
    public static final String ROW_SECURITY_DISABLED_ATTR = "jmms.rowSecurityDisabled";

    protected Map<String, String[]>            ops;
    protected Map<String, MetaRowSecurityRule> rules = new LinkedHashMap<>();
    protected MetaEntity.Perms                 opsPerms;

    public Map<String, String[]> getOps() {
        return ops;
    }

    public void setOps(Map<String, String[]> ops) {
        this.ops = ops;
    }

    public Map<String, MetaRowSecurityRule> getRules() {
        return rules;
    }

    public void setRules(Map<String, MetaRowSecurityRule> rules) {
        this.rules = rules;
    }

    public MetaEntity.Perms getOpsPerms() {
        return opsPerms;
    }

    public void setOpsPerms(MetaEntity.Perms opsPerms) {
        this.opsPerms = opsPerms;
    }

    /**
     * When no Perms is set, each call returns a new empty one, so changes made to that result are
     * not kept.
     */
    public MetaEntity.Perms getOpsPermsOrEmpty() {
        return null == opsPerms ? new MetaEntity.Perms() : opsPerms;
    }
}
