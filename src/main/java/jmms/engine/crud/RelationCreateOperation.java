/*
 * Adds a create route for the many side of a one-to-many relation when the relation's generation
 * settings enable create. It reuses CreateOperationEx on the inverse model, under the relation's
 * full path. Its callback's pre-add-arguments step attaches the relation to the action as an
 * extension and adds the join field argument.
 */
package jmms.engine.crud;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaRelation;

import leap.core.annotation.Inject;
import leap.web.action.FuncActionBuilder;
import leap.web.api.config.ApiConfigurator;
import leap.web.api.restd.CrudOperationBase;
import leap.web.api.restd.RestdContext;

public class RelationCreateOperation extends RelationCrudOperation {

    @Inject
    protected CreateOperationEx createOperation;

    @Override
    protected boolean isOperationEnabled(MetaEntity entity, MetaRelation relation) {
        return relation.mustGetGens().isCreateEnabled();
    }

    @Override
    protected void createCrudOperation(ApiConfigurator c, RestdContext context, CrudRelation r) {
        // Requires a one-to-many relation before anything is built.
        ensureOneToMany(r);

        String path = r.getFullPath();
        String name = createOperationName("create", r);

        createOperation.createCrudOperation(c, context, r.getInverseModel(), path, name, new CrudOperationBase.Callback(){
            @Override
            public void preAddArguments(FuncActionBuilder action) {
                action.setExtension(r);
                addJoinFieldArgument(action, r);
            }
        });
    }

}
