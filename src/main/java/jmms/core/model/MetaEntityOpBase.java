/*
 * Holds the settings of one named entity operation: an optional path, a tri-state anonymous flag,
 * security, ordered parameters, event hooks grouped by key, and handler and interceptor bean
 * references. The two type parameters only type the resolved values. Interceptors and listeners
 * are stored through setters once they are resolved elsewhere, while the handler is read from its
 * bean on each call.
 */
package jmms.core.model;

import leap.orm.event.EntityListeners;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An entity operation that replaces or adds to a generated crud operation.
 *
 * @param <I> the interceptor type.
 * @param <H> the handler type.
 */
public class MetaEntityOpBase<I, H> extends MetaObjNamed {

    protected String                               path;
    /**
     * Boxed so that null can mean not set, as distinct from an explicit true or false.
     */
    protected Boolean                              anonymous;
    protected MetaSecurity                         security;
    /**
     * Starts as an empty insertion-ordered map, so parameters iterate in the order they were
     * added; setParams may replace it, including with null.
     */
    protected Map<String, MetaParameter>           params = new LinkedHashMap<>();
    /**
     * Unlike params this starts as null, so readers must handle a missing map.
     */
    protected Map<String, List<MetaEntityOnEvent>> onEvents;
    protected MetaBean                             handler;
    protected MetaBean                             interceptor;
    /**
     * A generic array filled only through its setter; it is null until then.
     */
    protected I[]                                  resolvedInterceptors;
    protected EntityListeners                      resolvedListeners;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Boolean getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(Boolean anonymous) {
        this.anonymous = anonymous;
    }

    public MetaSecurity getSecurity() {
        return security;
    }

    public void setSecurity(MetaSecurity security) {
        this.security = security;
    }

    public Map<String, MetaParameter> getParams() {
        return params;
    }

    public void setParams(Map<String, MetaParameter> params) {
        this.params = params;
    }

    public Map<String, List<MetaEntityOnEvent>> getOnEvents() {
        return onEvents;
    }

    public void setOnEvents(Map<String, List<MetaEntityOnEvent>> onEvents) {
        this.onEvents = onEvents;
    }

    public MetaBean getHandler() {
        return handler;
    }

    public void setHandler(MetaBean handler) {
        this.handler = handler;
    }

    public MetaBean getInterceptor() {
        return interceptor;
    }

    public void setInterceptor(MetaBean interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * The bean resolved from the handler, or null.
     */
    public H getResolvedHandler() {
        // Delegates to the handler bean on every call rather than caching the result, and returns
        // null when no handler bean is set.
        return null == handler ? null : handler.getResolvedBean();
    }

    public I[] getResolvedInterceptors() {
        return resolvedInterceptors;
    }

    public void setResolvedInterceptors(I[] resolvedInterceptors) {
        this.resolvedInterceptors = resolvedInterceptors;
    }

    public EntityListeners getResolvedListeners() {
        return resolvedListeners;
    }

    public void setResolvedListeners(EntityListeners resolvedListeners) {
        this.resolvedListeners = resolvedListeners;
    }
}
