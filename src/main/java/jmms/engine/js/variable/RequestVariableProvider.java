/*
 * Exposes ApiResponse to all scripts as the globals "Response" and "R". It also binds the current
 * web request as "$request" for each script evaluation.
 */
package jmms.engine.js.variable;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

import jmms.engine.js.JsEngine;
import jmms.engine.js.JsVariableProvider;

import leap.web.Request;
import leap.web.api.mvc.ApiResponse;

public class RequestVariableProvider implements JsVariableProvider {

    @Override
    public void initGlobalVariables(JsEngine engine, Map<String, Object> vars) throws ScriptException {
        // The type is evaluated once and shared by both names.
        Object rtype = engine.evalJavaType(ApiResponse.class);
        vars.put("Response", rtype);
        vars.put("R",        rtype);
    }

    @Override
    public void initScriptVariables(JsEngine engine, Bindings bindings) throws ScriptException {
        Request request = Request.tryGetCurrent();
        // Outside a request, $request stays unbound rather than being set to null.
        if(null != request) {
            bindings.put("$request", request);
        }
    }

}
