package jmms.engine.security;

import jmms.core.bean.MetaBeanFactory;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaRowSecurityRule;

/**
 * Creates the {@link RowSecurityHandler} of a row security rule.
 */
public interface RowSecurityProvider extends MetaBeanFactory<RowSecurityHandler, MetaEntity, MetaRowSecurityRule> {

}
