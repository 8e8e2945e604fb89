/*
 * Gives scripts the global objects "env" and "$env". Each property read on them is looked up in
 * the injected VariableEnvironment at the moment of access.
 */
package jmms.engine.js.variable;

import java.util.Map;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

import jmms.engine.js.JsEngine;
import jmms.engine.js.JsVariableProvider;

import leap.core.annotation.Inject;
import leap.core.variable.VariableEnvironment;

public class EnvVariableProvider implements JsVariableProvider {

    @Inject
    private VariableEnvironment env;

    @Override
    public void initGlobalVariables(JsEngine engine, Map<String, Object> vars) throws ScriptException {
        vars.put("env",  new EnvObject());
        // These are two separate instances, but both read the same environment, so the two names
        // behave the same.
        vars.put("$env", new EnvObject());
    }

    private final class EnvObject extends AbstractJSObject {
        @Override
        public Object getMember(String name) {
            // Lookup happens on each read, so a value reflects the environment when the script
            // reads it, not when the engine was set up.
            return env.resolveVariable(name);
        }
    }

}
