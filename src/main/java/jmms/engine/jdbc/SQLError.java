package jmms.engine.jdbc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a {@link SQLErrorResolver} found out about an error: details for the response and
 * parameters for the detail message.
 */
public class SQLError {

    /**
     * Insertion order is kept, so the details come out in the order the resolver set them.
     */
    protected final Map<String, Object> details = new LinkedHashMap<>();

    /**
     * May stay null; hasParams treats null and empty alike.
     */
    protected Map<String, Object> params;

    public void setDetail(String key, Object value) {
        details.put(key, value);
    }

    public boolean hasDetails() {
        return !details.isEmpty();
    }

    /**
     * Returns the live map, so callers can change the details.
     */
    public Map<String, Object> getDetails() {
        return details;
    }

    public boolean hasParams() {
        return null != params && !params.isEmpty();
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
