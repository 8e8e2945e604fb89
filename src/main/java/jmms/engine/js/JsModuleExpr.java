/*
 * Adapts a JsModule to the expression interface: evaluating the expression evaluates the module
 * with the given variables, ignores the context object and rethrows ScriptException unchecked.
 */
package jmms.engine.js;

import java.util.Map;

import javax.script.ScriptException;

import leap.lang.expression.AbstractExpression;

public class JsModuleExpr extends AbstractExpression {

    private final JsModule module;

    public JsModuleExpr(JsModule module) {
        this.module = module;
    }

    @Override
    protected Object eval(Object context, Map<String, Object> vars) {
        try {
            return module.eval(vars);
        } catch (ScriptException e) {
            throw new RuntimeException(e);
        }
    }

}
