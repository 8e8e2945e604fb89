/*
 * A row security op filled through setters, with a factory for expressions that read a value from
 * the call's variables under one of several names.
 */
package jmms.engine.security;

import java.util.Map;

import jmms.core.model.MetaEntity;

import leap.lang.expression.AbstractExpression;
import leap.lang.expression.Expression;

public class SimpleRowSecurityOp implements RowSecurityOp {

    /**
     * An expression giving the first non-null variable of the given names.
     */
    public static Expression createExpression(String... names) {
        // Names are tried in the given order and null values are skipped, e.g.
        // createExpression("id", "userId") with vars {id=null, userId=5} gives 5; with no names,
        // null vars or no match the result is null.
        return new AbstractExpression() {
            @Override
            protected Object eval(Object context, Map<String, Object> vars) {
                if (null == vars) {
                    return null;
                }
                for (String name : names) {
                    Object v = vars.get(name);
                    if (null != v) {
                        return v;
                    }
                }
                return null;
            }
        };
    }

    /**
     * All four fields start null and are set only through the setters.
     */
    protected String     name;
    protected MetaEntity entity;
    protected Expression idExpr;
    protected Expression parentIdExpr;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public MetaEntity getEntity() {
        return entity;
    }

    public void setEntity(MetaEntity entity) {
        this.entity = entity;
    }

    @Override
    public Expression getIdExpr() {
        return idExpr;
    }

    public void setIdExpr(Expression idExpr) {
        this.idExpr = idExpr;
    }

    @Override
    public Expression getParentIdExpr() {
        return parentIdExpr;
    }

    public void setParentIdExpr(Expression parentIdExpr) {
        this.parentIdExpr = parentIdExpr;
    }
}
