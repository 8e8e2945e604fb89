/*
 * Extends the base bean lookup with module sources: first a module bean from Beans, then a bean
 * created under the jmms.modules namespace, then one registered as 'jmms.modules.<name>'. It
 * yields null when none of these gives a bean.
 */
package jmms.engine.js.module;

import javax.script.ScriptException;

import jmms.engine.Beans;
import jmms.engine.js.JsModule;

import leap.core.annotation.Inject;

public class BeanModuleProvider extends AbstractBeanModuleProvider {

    private static final String MODULES_NAMESPACE = "jmms.modules";

    @Inject
    private Beans beans;

    @Override
    public Object tryRequireBean(JsModule from, String name) throws ScriptException {

        Object bean = beans.getModuleBean(name);
        if(null != bean){
            return bean;
        }

        bean = factory.tryCreateBean(MODULES_NAMESPACE, name);
        if(null == bean) {
            bean = factory.tryGetBean(MODULES_NAMESPACE + "." + name);
        }

        return bean;
    }
}
