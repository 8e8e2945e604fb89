/*
 * Holds one named query filter: the access mode and scopes used for SecurityMatchable, the
 * condition and where clause as text, and an Expression for each. The text and expression of each
 * pair are set separately, and nothing in this class compiles one from the other.
 */
package jmms.core.model;

import jmms.core.match.SecurityMatchable;

import leap.lang.expression.Expression;

/**
 * A query filter: used when the access mode, scopes and JS condition match; adds the where SQL (or 'eval:' JS).
 */
public class MetaQueryFilter extends MetaObjNamed implements SecurityMatchable {

    protected String     accessMode;
    protected String[]   scopes;
    protected String     cond;
    protected String     where;
    /**
     * Null until setCondExpr is called; unlike setPattern in MetaObjValidated, setting cond
     * neither clears nor rebuilds it.
     */
    protected Expression condExpr;
    protected Expression whereExpr;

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

    public String getCond() {
        return cond;
    }

    public void setCond(String cond) {
        this.cond = cond;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public Expression getCondExpr() {
        return condExpr;
    }

    public void setCondExpr(Expression condExpr) {
        this.condExpr = condExpr;
    }

    public Expression getWhereExpr() {
        return whereExpr;
    }

    public void setWhereExpr(Expression whereExpr) {
        this.whereExpr = whereExpr;
    }
}
