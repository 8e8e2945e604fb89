/*
 * Entity query operation that carries no typed handler, hence Object for the handler type. It adds
 * an optional SQL view name, where text, return type name and a processor bean.
 */
package jmms.core.model;

import leap.web.api.orm.ModelQueryInterceptor;

/**
 * A query has no handler.
 */
public class MetaEntityQuery extends MetaEntityOpBase<ModelQueryInterceptor, Object> {

    protected String   sqlView;
    /**
     * Kept as raw text; nothing in this class parses or checks it.
     */
    protected String   where;
    protected String   returnType;
    protected MetaBean processor;

    public String getSqlView() {
        return sqlView;
    }

    public void setSqlView(String sqlView) {
        this.sqlView = sqlView;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public MetaBean getProcessor() {
        return processor;
    }

    public void setProcessor(MetaBean processor) {
        this.processor = processor;
    }
}
