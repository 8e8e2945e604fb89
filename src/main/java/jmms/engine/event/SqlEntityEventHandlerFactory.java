/*
 * Builds an SqlEntityEventHandler for an entity event definition, declaring
 * SqlEntityEventHandlerConfig as the configuration class. That class is what lets the event's
 * resolved config be read back as that type.
 */
package jmms.engine.event;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityOnEvent;

public class SqlEntityEventHandlerFactory implements EntityEventHandlerFactory {

    @Override
    public Class<SqlEntityEventHandlerConfig> getConfigurationClass() {
        return SqlEntityEventHandlerConfig.class;
    }

    @Override
    public EntityEventHandler createBean(MetaApi api, MetaEntity owner, MetaEntityOnEvent meta) {
        // The cast relies on the resolved config being of the type that getConfigurationClass
        // declares.
        SqlEntityEventHandlerConfig config = (SqlEntityEventHandlerConfig) meta.getResolvedConfig();
        return new SqlEntityEventHandler(config);
    }
}
