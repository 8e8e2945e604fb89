/*
 * Resolves a required name to a model in the current Api's metadata and wraps it in a new
 * ModelModule on each call; a missing Api or an unknown model name raises a ScriptException
 * created by the requiring module.
 */
package jmms.engine.js.module;

import javax.script.ScriptException;

import jmms.core.Api;
import jmms.core.model.MetaModel;
import jmms.engine.js.JsModule;
import jmms.engine.js.JsModuleProvider;

public class ModelModuleProvider implements JsModuleProvider {

    @Override
    public Object require(JsModule from, String prefix, String name) throws ScriptException {
        Api api = Api.current();
        if(null == api) {
            throw from.createScriptException("Api not deployed, can't require types module '" + name + "'");
        }

        MetaModel model = api.getMeta().getModel(name);

        if(null == model){
            throw from.createScriptException("The type '" + name + "' not exists");
        }

        return new ModelModule(model);
    }

    public static final class ModelModule {
        private final MetaModel model;

        public ModelModule(MetaModel model) {
            this.model = model;
        }
    }
}
