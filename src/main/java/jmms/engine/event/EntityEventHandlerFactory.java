/*
 * Factory type that builds an EntityEventHandler for an owning MetaEntity from its
 * MetaEntityOnEvent settings, adding no members of its own.
 */
package jmms.engine.event;

import jmms.core.bean.MetaBeanFactory;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityOnEvent;

public interface EntityEventHandlerFactory extends MetaBeanFactory<EntityEventHandler, MetaEntity, MetaEntityOnEvent> {

}
