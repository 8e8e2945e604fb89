/*
 * Keeps a tenant context's attributes in a plain hash map: setting a name again replaces its
 * value, a missing name reads as null, and removing a missing name does nothing.
 */
package jmms.engine.tenant;

import java.util.HashMap;
import java.util.Map;

class TenantContextImpl extends TenantContext {

    private final Map<String, Object> attributes = new HashMap<>();

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }
}
