/*
 * Resolves the bean and the public instance method named by an InvokeConfig, and gives subclasses
 * a way to build that method's arguments. initConfiguration must run first: it sets the bean
 * field, which resolveMethod searches by its runtime class, and then the method field, which
 * resolveArgs reads. Subclasses hook in through postInitConfiguration, receiving the owner cast to
 * their type O.
 */
package jmms.engine.comm;

import java.util.function.BiFunction;

import jmms.core.bean.MetaConfigurableBean;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaBean;
import jmms.core.model.MetaObj;

import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.lang.Classes;
import leap.lang.reflect.ReflectClass;
import leap.lang.reflect.ReflectMethod;
import leap.lang.reflect.ReflectParameter;

/**
 * Base of the handlers that call a method of a user bean, see {@link InvokeConfig}. The bean is
 * looked up by bean id, else by class name.
 */
public abstract class InvokeHandlerBase<O> implements MetaConfigurableBean<InvokeConfig> {

    @Inject
    protected BeanFactory factory;

    /**
     * Both fields stay null until initConfiguration has run.
     */
    protected Object        bean;
    protected ReflectMethod method;

    @Override
    public Class<InvokeConfig> getConfigurationClass() {
        return InvokeConfig.class;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initConfiguration(MetaApi api, MetaObj owner, MetaBean meta, InvokeConfig config) {
        bean   = resolveBean(config.getBean());
        method = resolveMethod(config.getMethod());
        // The cast to O is unchecked, so an owner of the wrong type only fails where the subclass
        // uses it as O.
        postInitConfiguration(api, (O)owner, meta, config);
    }

    /**
     * No-op by default.
     */
    protected void postInitConfiguration(MetaApi api, O owner, MetaBean meta, InvokeConfig config) {

    }

    /**
     * Returns one argument per method parameter, as given by the resolver for the parameter and
     * its type.
     */
    protected Object[] resolveArgs(BiFunction<ReflectParameter, Class<?>, Object> resolver) {
        // A method with no parameters gives an empty array and the resolver is never called.
        ReflectParameter[] params = method.getParameters();
        Object[] args = new Object[params.length];
        for(int i = 0; i < params.length; i++) {
            args[i] = resolver.apply(params[i], params[i].getType());
        }
        return args;
    }

    protected Object resolveBean(String name) {
        // The name is tried as a bean id first; only when no bean has that id is it loaded as a
        // class and a bean got or created for that class.
        Object bean = factory.tryGetBean(name);
        if(null == bean) {
            Class<?> c = Classes.tryForName(name);
            if(null == c) {
                throw new IllegalStateException("The bean '" + name + "' not found");
            }
            bean = factory.getOrCreateBean(c);
        }
        return bean;
    }

    protected ReflectMethod resolveMethod(String name) {
        ReflectMethod found = null;
        for(ReflectMethod m : ReflectClass.of(bean.getClass()).getMethods()) {
            // Bridge methods are skipped so a generic override is not counted twice; real
            // overloads with the same name still fail as duplicates.
            if(m.isPublic() && !m.isStatic() && !m.getReflectedMethod().isBridge() && m.getName().equals(name)) {
                if(null != found) {
                    throw new IllegalStateException("Found duplicated methods '" + name + "' in bean " + bean.getClass().getName());
                }
                found = m;
            }
        }
        if(null == found) {
            throw new IllegalStateException("No public method '" + name + "' in bean " + bean.getClass().getName());
        }
        return found;
    }
}
