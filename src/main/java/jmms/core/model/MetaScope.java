/*
 * A named scope whose expression is kept as source text next to its compiled Expression. The two
 * are set independently, so changing expr leaves resolvedExpr unchanged.
 */
package jmms.core.model;

import leap.lang.expression.Expression;

public class MetaScope extends MetaObjNamed {

    protected String     expr;
    protected Expression resolvedExpr;

    public String getExpr() {
        return expr;
    }

    public void setExpr(String expr) {
        this.expr = expr;
    }

    public Expression getResolvedExpr() {
        return resolvedExpr;
    }

    public void setResolvedExpr(Expression resolvedExpr) {
        this.resolvedExpr = resolvedExpr;
    }
}
