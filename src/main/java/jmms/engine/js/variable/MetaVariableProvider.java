/*
 * Publishes the current Api's metadata to scripts as "$meta". The full metadata sits under "api"
 * and its entity list under "entities".
 */
package jmms.engine.js.variable;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

import jmms.core.Api;
import jmms.engine.js.JsEngine;
import jmms.engine.js.JsVariableProvider;

public class MetaVariableProvider implements JsVariableProvider {

    @Override
    public void initEngineVariables(JsEngine engine, Map<String, Object> vars) throws ScriptException {
        Api api = Api.current();

        if(null == api) {
            // With no current Api, $meta is not added at all rather than set to null.
            return;
        }

        Map<String, Object> meta = new HashMap<>();
        meta.put("api",        api.getMeta());
        meta.put("entities",   api.getMeta().getEntities());

        vars.put("$meta", meta);
    }

}
