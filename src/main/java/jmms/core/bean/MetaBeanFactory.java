package jmms.core.bean;

import jmms.core.model.MetaApi;

import leap.core.bean.WithConfigurationClass;

/**
 * A bean that creates the beans of a {@link jmms.core.model.MetaBean} whose type names it. It is
 * configured from the meta bean first, then asked to create the bean.
 */
@SuppressWarnings("rawtypes")
public interface MetaBeanFactory<T, O, M> extends WithConfigurationClass {

    /**
     * Called after the factory has been configured from the meta bean.
     */
    T createBean(MetaApi api, O owner, M meta);

}
