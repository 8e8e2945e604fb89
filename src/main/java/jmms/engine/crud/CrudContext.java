/*
 * Gives CRUD code the API model, the entity and the model execution context, and reads the DAO and
 * entity mapping through that context.
 */
package jmms.engine.crud;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;

import leap.orm.dao.Dao;
import leap.orm.mapping.EntityMapping;
import leap.web.api.orm.ModelExecutionContext;

public interface CrudContext {

    MetaApi getApi();

    MetaEntity getEntity();

    /**
     * Read from the execution context on each call instead of being stored separately.
     */
    default Dao getDao() {
        return getExecutionContext().getDao();
    }

    default EntityMapping getEntityMapping() {
        return getExecutionContext().getEntityMapping();
    }

    ModelExecutionContext getExecutionContext();

}
