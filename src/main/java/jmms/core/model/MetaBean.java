/*
 * Describes a pluggable bean by a type, a class name or an expression, plus free-form properties.
 * It also carries the bean and the config resolved from that description. All fields are plain
 * settable state with no validation, and the resolved values are stored back through their own
 * setters.
 */
package jmms.core.model;

import leap.lang.beans.DynaProps;

import java.util.Collections;
import java.util.Map;

/**
 * A pluggable bean: factory type, class name or bean name, an expression and free config keys (dyna properties).
 */
public class MetaBean extends MetaObjNamed implements DynaProps {

    /**
     * Static factory that sets only the type, leaving name, class name, expression and properties
     * null.
     */
    public static MetaBean ofType(String type) {
        MetaBean bean = new MetaBean();
        bean.setType(type);
        return bean;
    }

    protected String              type;
    protected String              className;
    protected String              expr;
    protected Map<String, Object> dynaProperties;
    protected Object              resolvedBean;
    protected Object              resolvedConfig;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getExpr() {
        return expr;
    }

    public void setExpr(String expr) {
        this.expr = expr;
    }

    @Override
    public Map<String, Object> getDynaProperties() {
        return dynaProperties;
    }

    @Override
    public void setDynaProperties(Map<String, Object> props) {
        this.dynaProperties = props;
    }

    /**
     * Lets callers read the properties without a null check. The empty map returned when none are
     * set is immutable, so new properties must go through setDynaProperties.
     */
    public Map<String, Object> getDynaPropertiesOrEmpty() {
        return null == dynaProperties ? Collections.emptyMap() : dynaProperties;
    }

    /**
     * The cast is unchecked, so a wrong type fails with a ClassCastException at the caller's
     * assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getResolvedBean() {
        return (T)resolvedBean;
    }

    public void setResolvedBean(Object resolvedBean) {
        this.resolvedBean = resolvedBean;
    }

    public Object getResolvedConfig() {
        return resolvedConfig;
    }

    public void setResolvedConfig(Object resolvedConfig) {
        this.resolvedConfig = resolvedConfig;
    }
}
