/*
 * Registers module classes named in classpath properties files and creates each module's bean
 * lazily on first lookup. load fills a static name-to-entry map once, by scanning every
 * META-INF/jmms.modules resource, where each entry maps a module name to a class name.
 * getModuleBean then creates the bean through the injected BeanSupport instances or the bean
 * factory, and caches it on the entry. The map is static, so all instances share it, and load must
 * run before getModuleBean or size, which read it directly.
 */
package jmms.engine;

import java.util.HashMap;
import java.util.Map;

import jmms.sdk.supports.BeanSupport;

import leap.core.AppConfig;
import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.lang.Classes;
import leap.lang.Props;
import leap.lang.Strings;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.resource.Resource;
import leap.lang.resource.Resources;

public class Beans {

    private static final Log log = LogFactory.get(Beans.class);

    /**
     * Per-module entry: url is the properties resource that declared it and is used in error
     * messages; bean stays null until the first creation and again after destroy.
     */
    private static final class BeanInfo {
        String   url;
        Class<?> cls;
        /**
         * volatile so that the unlocked first read in getModuleBean sees a bean fully published by
         * another thread.
         */
        volatile Object bean;
    }

    private static Map<String, BeanInfo> modules;

    public Beans() {
    }

    @Inject
    private AppConfig   config;

    @Inject
    private BeanFactory factory;

    @Inject
    private BeanSupport[] supports;

    /**
     * Returns null for an unknown name. Double-checked locking on the entry means at most one
     * thread creates a given module, while later calls read the cached bean without locking.
     */
    public Object getModuleBean(String name) {
        BeanInfo info = modules.get(name);
        if(null == info) {
            return null;
        }
        Object bean = info.bean;
        if(null == bean) {
            synchronized (info) {
                bean = info.bean;
                if(null == bean) {
                    log.info("Load module '{}' - {}", name, info.cls);
                    bean = createBean(info);
                }
            }
        }
        return bean;
    }

    /**
     * On the first call nothing has been created yet, so destroy has nothing to do. On later calls
     * the scan is skipped and every bean created so far is destroyed and forgotten.
     */
    void load() {
        init();
        destroy();
    }

    int size() {
        return modules.size();
    }

    private void init() {
        if(null == modules) {
            modules = new HashMap<>();
            //load modules.
            init(modules, "module","modules");
        }
    }

    /**
     * Duplicate names fail at once and name both declaring resources, e.g. two jars that each
     * declare 'user' throw with both urls. An empty class name, or a class that fails to load,
     * also throws an IllegalStateException.
     */
    private void init(Map<String, BeanInfo> beans, String type, String types) {
        for(Resource resource : Resources.scan("classpath*:META-INF/jmms." + types)) {
            String url = resource.getURLString();

            Map<String, String> nameAndValues = Props.load(resource).toMap();
            nameAndValues.forEach((beanName, className) -> {
                BeanInfo exists = beans.get(beanName);
                if(null != exists) {
                    throw new IllegalStateException("Found duplicated " + type +" '" + beanName + "' at [ " + exists.url + " , " + url + " ]");
                }
                if(Strings.isEmpty(className)) {
                    throw new IllegalStateException("The class of '" + beanName + "' must not be empty, " + url);
                }
                try {
                    Class<?> cls = Classes.forName(className);

                    BeanInfo info = new BeanInfo();
                    info.cls = cls;
                    info.url = url;

                    beans.put(beanName,info);
                }catch(Exception e) {
                    throw new IllegalStateException("Invalid class '" + className + "' , " + e.getMessage() + ", " + url);
                }
            });
        }
    }

    private void destroy() {
        destroy(modules);
    }

    /**
     * Only beans that have already been created are handled. Supports are asked in order, and the
     * first that returns true ends handling of that bean and skips the factory; an exception from
     * one support is logged and the next support is tried.
     */
    private void destroy(Map<String, BeanInfo> beans) {
        beans.values().forEach((info) -> {
            if(null != info.bean) {
                Object bean = info.bean;
                // Cleared first, so the next lookup creates the module anew.
                info.bean = null;
                for(BeanSupport support : supports) {
                    try {
                        if(support.destroyBean(bean)) {
                            // Returns from the lambda only, so the remaining entries are still
                            // destroyed.
                            return;
                        }
                    }catch(Exception e) {
                        log.error("Error destroy bean '" + bean + ", " + e.getMessage(), e);
                    }
                }
                // Reached when no support claimed the bean.
                factory.destroyBean(bean);
            }
        });
    }

    /**
     * The first support that returns a non-null bean wins, and the factory is the fallback. The
     * result is cached on the entry while the caller holds the entry's lock.
     */
    private Object createBean(BeanInfo info) {
        Object bean = null;
        for(BeanSupport support : supports) {
            bean = support.createBean(info.cls);
            if(null != bean) {
                break;
            }
        }
        if(null == bean) {
            bean = factory.createBean(info.cls);
        }
        info.bean = bean;
        return bean;
    }

}
