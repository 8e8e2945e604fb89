package jmms.core.bean;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaBean;
import jmms.core.model.MetaObj;

import leap.core.bean.WithConfigurationClass;

/**
 * A bean resolved from a {@link MetaBean} that takes its converted configuration, which may be
 * null.
 */
public interface MetaConfigurableBean<C> extends WithConfigurationClass<C> {

    /**
     * Receives the api, the owning meta object and the bean definition along with the config.
     */
    void initConfiguration(MetaApi api, MetaObj owner, MetaBean meta, C config);

}
