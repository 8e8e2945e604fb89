/*
 * Hooks for adding variables to a JsEngine at three scopes (global, engine and per-script
 * bindings), plus a reload hook; each method defaults to a no-op, so implementers override only
 * the ones they need.
 */
package jmms.engine.js;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

public interface JsVariableProvider {

    default void reload() {
    }

    default void initGlobalVariables(JsEngine engine, Map<String, Object> variables) throws ScriptException {
    }

    default void initEngineVariables(JsEngine engine, Map<String, Object> variables) throws ScriptException {
    }

    default void initScriptVariables(JsEngine engine, Bindings bindings) throws ScriptException {
    }
}
