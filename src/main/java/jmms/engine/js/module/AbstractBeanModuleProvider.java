package jmms.engine.js.module;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptException;

import jmms.engine.js.JsModule;
import jmms.engine.js.JsModuleProvider;

import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.lang.Classes;
import leap.lang.beans.NoSuchBeanException;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;

/**
 * Caches bean lookups by name, including misses, so repeated requires for an unknown name fail
 * without querying the factory again.
 */
public abstract class AbstractBeanModuleProvider implements JsModuleProvider {

    protected final Log log = LogFactory.get(getClass());

    private static final Object NOT_FOUND = new Object();

    @Inject
    protected BeanFactory factory;

    protected final Map<String, Object> beans = new ConcurrentHashMap<>();

    @Override
    public void reload() {
        // Only prototype beans got by id are destroyed, so they are created again after a reload.
        // Singletons and beans found otherwise are shared, and the not-found marker is no bean, so
        // these are only dropped.
        beans.forEach((name, bean) -> {
            if(bean != NOT_FOUND && isPrototype(name)) {
                factory.destroyBean(bean);
            }
        });
        beans.clear();
    }

    @Override
    public Object require(JsModule from, String prefix, String name) throws ScriptException {

        Object bean = beans.get(name);
        if(bean == NOT_FOUND){
            // Assumes throwScriptException always throws; otherwise the marker object would be
            // returned as the bean.
            from.throwScriptException("The required bean '" + name + "' not found");
        }
        if(null != bean){
            return bean;
        }

        log.info("Require bean {}", name);

        bean = factory.tryGetBean(name);

        if(null == bean) {
            // Falls back to treating the name as a class name and looking up a bean of that type.
            Class<?> c = Classes.tryForName(name);
            if(null != c) {
                bean = factory.tryGetBean(c);
            }
        }

        if(null == bean) {
            // Then the lookups of the subclass, such as module beans.
            bean = tryRequireBean(from, name);
        }

        if(null == bean) {
            beans.put(name, NOT_FOUND);
			throw from.createScriptException("The required bean '" + name + "' not found");
        }

        beans.put(name, bean);

        return bean;
    }

    public abstract Object tryRequireBean(JsModule from, String name) throws ScriptException;

    private boolean isPrototype(String name) {
        try {
            return !factory.isSingleton(name);
        }catch(NoSuchBeanException e) {
            return false;
        }
    }
}
