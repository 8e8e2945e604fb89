/*
 * Registers a find of a single child record under its parent's path for one-to-many relations with
 * find generation enabled, reusing FindOperationEx.
 */
package jmms.engine.crud;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaRelation;

import leap.core.annotation.Inject;
import leap.web.action.FuncActionBuilder;
import leap.web.api.config.ApiConfigurator;
import leap.web.api.restd.RestdContext;

public class RelationFindOperation extends RelationCrudOperation {

    @Inject
    protected FindOperationEx findOperation;

    @Override
    protected boolean isOperationEnabled(MetaEntity entity, MetaRelation relation) {
        return relation.mustGetGens().isFindEnabled();
    }

    @Override
    protected void createCrudOperation(ApiConfigurator c, RestdContext context, CrudRelation r) {
        // Any other relation type throws and stops the configuration.
        ensureOneToMany(r);

        String path = r.getFullPath() + getIdPath(r.getInverseModel());
        String name = createOperationName("find", r);

        // The relation as action extension and the join field path argument let the shared find
        // see the parent it is nested under.
        findOperation.createCrudOperation(c, context, r.getInverseModel(), path, name, new Callback() {
            @Override
            public void preAddArguments(FuncActionBuilder action) {
                action.setExtension(r);
                addJoinFieldArgument(action, r);
            }
        });
    }

}
