package jmms.engine.security;

import jmms.core.model.MetaEntity;

import leap.lang.expression.Expression;

/**
 * A custom operation checked against the row security of an entity's row (and its parent row).
 */
public interface RowSecurityOp {

    String getName();

    /**
     * The entity whose row the id expression identifies.
     */
    MetaEntity getEntity();

    /**
     * Evaluates the row id from the operation's parameters.
     */
    Expression getIdExpr();

    /**
     * Evaluates the parent row id from the operation's parameters, may be null.
     */
    Expression getParentIdExpr();
}
