/*
 * Named holder of a single expression string that validation requires to be present.
 */
package jmms.core.model;

import leap.core.validation.annotations.Required;

public class MetaEntityOrderBy extends MetaObjNamed {

    @Required
    protected String expr;

    public String getExpr() {
        return expr;
    }

    public void setExpr(String expr) {
        this.expr = expr;
    }
}
