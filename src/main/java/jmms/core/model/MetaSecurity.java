/*
 * Holds an entity's authentication settings for users and clients, an optional parent entity name,
 * and per-operation targets keyed by operation name. The helpers tolerate missing parts: absent
 * user or client settings read as disabled with null scopes. Operation lookup tries an exact key
 * first and then falls back to a case-insensitive scan.
 */
package jmms.core.model;

import java.util.Map;

public class MetaSecurity {

    protected MetaSecurityAuth                user;
    protected MetaSecurityAuth                client;
    protected String                          parent;
    protected Map<String, MetaSecurityTarget> operations;

    public MetaSecurityAuth getUser() {
        return user;
    }

    public void setUser(MetaSecurityAuth user) {
        this.user = user;
    }

    public MetaSecurityAuth getClient() {
        return client;
    }

    public void setClient(MetaSecurityAuth client) {
        this.client = client;
    }

    /**
     * The name of the entity whose user/client settings are inherited.
     */
    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public Map<String, MetaSecurityTarget> getOperations() {
        return operations;
    }

    public void setOperations(Map<String, MetaSecurityTarget> operations) {
        this.operations = operations;
    }

    /**
     * Looks up an operation by name, ignoring case ("Create" or "create").
     */
    public MetaSecurityTarget getOperation(String name) {
        // With no operations map, every lookup returns null.
        if(null == operations) {
            return null;
        }
        MetaSecurityTarget target = operations.get(name);
        // The scan runs only on an exact-key miss. If keys "Create" and "CREATE" both exist,
        // asking for "create" returns whichever comes first in map iteration order.
        if(null == target) {
            for(Map.Entry<String, MetaSecurityTarget> entry : operations.entrySet()) {
                if(entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue();
                }
            }
        }
        return target;
    }

    /**
     * A missing user counts as disabled. A declared one defaults to enabled unless it says
     * otherwise.
     */
    public boolean isUserEnabled() {
        return null != user && user.isEnabled();
    }

    public boolean isClientEnabled() {
        return null != client && client.isEnabled();
    }

    /**
     * True when either is present, even if disabled, unlike the isUserEnabled and isClientEnabled
     * checks.
     */
    public boolean isUserOrClientDeclared() {
        return null != user || null != client;
    }

    /**
     * Returns null, not an empty array, when no user settings are declared.
     */
    public String[] getUserScopes() {
        return null == user ? null : user.getScopes();
    }

    public String[] getClientScopes() {
        return null == client ? null : client.getScopes();
    }
}
