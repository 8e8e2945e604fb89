/*
 * Exposes the application configuration to scripts as the engine variable "$config", a read-only
 * map built from the injected AppConfig.
 */
package jmms.engine.js.variable;

import java.util.Collections;
import java.util.Map;

import javax.script.ScriptException;

import jmms.engine.ConfigUtils;
import jmms.engine.js.JsEngine;
import jmms.engine.js.JsVariableProvider;

import leap.core.AppConfig;
import leap.core.annotation.Inject;

public class ConfigVariableProvider implements JsVariableProvider {

    @Inject
    protected AppConfig config;

    @Override
    public void initEngineVariables(JsEngine engine, Map<String, Object> vars) throws ScriptException {
        // Scripts that try to put or remove entries in $config get an
        // UnsupportedOperationException from the unmodifiable view.
        vars.put("$config", Collections.unmodifiableMap(ConfigUtils.extractMap(config)));
    }

}
