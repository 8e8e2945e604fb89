/*
 * Registers an update of a child record under its parent's path for one-to-many relations with
 * update generation enabled, reusing UpdateOperationEx.
 */
package jmms.engine.crud;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaRelation;

import leap.core.annotation.Inject;
import leap.web.action.FuncActionBuilder;
import leap.web.api.config.ApiConfigurator;
import leap.web.api.restd.CrudOperationBase;
import leap.web.api.restd.RestdContext;

public class RelationUpdateOperation extends RelationCrudOperation {

    @Inject
    protected UpdateOperationEx op;

    @Override
    protected boolean isOperationEnabled(MetaEntity entity, MetaRelation relation) {
        return relation.mustGetGens().isUpdateEnabled();
    }

    @Override
    protected void createCrudOperation(ApiConfigurator c, RestdContext context, CrudRelation r) {
        ensureOneToMany(r);

        // The child id segment follows the relation path, so both the parent and the child id come
        // from the URL.
        String path = r.getFullPath() + getIdPath(r.getInverseModel());
        String name = createOperationName("update", r);

        // The relation as extension and the join field argument let the update check that the
        // record belongs to the parent.
        op.createCrudOperation(c, context, r.getInverseModel(), path, name, new CrudOperationBase.Callback() {
            @Override
            public void preAddArguments(FuncActionBuilder action) {
                action.setExtension(r);
                addJoinFieldArgument(action, r);
            }
        });
    }
}
