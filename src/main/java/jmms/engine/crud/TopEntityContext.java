/*
 * Receives the top entity and id that TopEntityHandler resolves.
 */
package jmms.engine.crud;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;

public interface TopEntityContext {

    MetaApi getApi();

    void setTopEntityInfo(MetaEntity topEntity, Object topEntityId);

}
