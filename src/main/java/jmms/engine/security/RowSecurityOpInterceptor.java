package jmms.engine.security;

import jmms.core.model.MetaOperation;

import leap.core.annotation.Inject;
import leap.core.validation.Validation;
import leap.lang.intercepting.State;
import leap.web.action.ActionContext;
import leap.web.action.ActionInterceptor;
import leap.web.api.meta.model.MApiOperationBuilder;

/**
 * Checks the row security op of an operation with the parameters of its request, before the
 * operation runs. The sql and func operation providers keep the operation's meta as the action's
 * extension.
 */
public class RowSecurityOpInterceptor implements ActionInterceptor {

    @Inject
    protected RowSecurityOpChecker checker;

    @Override
    public State preExecuteAction(ActionContext context, Validation validation) throws Throwable {
        MApiOperationBuilder mo = context.getAction().getExtension(MApiOperationBuilder.class);
        // Actions without the builder extension or without the attribute give null and pass
        // unchecked.
        MetaOperation op = null == mo ? null : (MetaOperation) mo.getAttribute(MetaOperation.class.getName());
        if(null != op && null != op.getRowSecurityOp()) {
            // Only the resolved op is checked.
            checker.checkRowSecurity((RowSecurityOp) op.getRowSecurityOp().getResolvedRowSecurityOp(), context.getMergedParametersWithArgs());
        }
        // Always continues; a denial has to come from the checker.
        return State.CONTINUE;
    }
}
