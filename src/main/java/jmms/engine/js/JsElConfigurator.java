/*
 * Exposes the injected JsEngine to the expression language as the variable "js", so a property
 * such as js.someName resolves someName through the engine. A known engine variable is evaluated
 * first, then tryRequire is tried, and otherwise the name is evaluated as a script. Any failure is
 * rethrown as an ElException naming the property.
 */
package jmms.engine.js;

import leap.core.annotation.Inject;
import leap.core.el.ElConfig;
import leap.core.el.ElConfigurator;
import leap.lang.el.ElEvalContext;
import leap.lang.el.ElException;
import leap.lang.el.ElPropertyResolver;

public class JsElConfigurator implements ElConfigurator,ElPropertyResolver {

    @Inject
    private JsEngine engine;

    @Override
    public void configure(ElConfig config) {
        config.registerVariable("js", this);
    }

    @Override
    public Object resolveProperty(String name, ElEvalContext context) {
        try {

            if(engine.isVariable(name)) {
                return engine.eval(name);
            }

            Object value = engine.tryRequire(name);
            if(null != value) {
                return value;
            }

            return engine.eval(name);
        }catch(Exception e) {
            throw new ElException("Err resolve property '"+name+"' by js", e);
        }
    }
}
