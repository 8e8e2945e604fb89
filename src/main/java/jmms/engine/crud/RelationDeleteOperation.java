/*
 * Registers a delete of a child record under its parent's path for one-to-many relations with
 * delete generation enabled, reusing DeleteOperationEx.
 */
package jmms.engine.crud;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaRelation;

import leap.core.annotation.Inject;
import leap.web.action.FuncActionBuilder;
import leap.web.api.config.ApiConfigurator;
import leap.web.api.restd.RestdContext;

public class RelationDeleteOperation extends RelationCrudOperation {

    @Inject
    protected DeleteOperationEx op;

    @Override
    protected boolean isOperationEnabled(MetaEntity entity, MetaRelation relation) {
        return relation.mustGetGens().isDeleteEnabled();
    }

    @Override
    protected void createCrudOperation(ApiConfigurator c, RestdContext context, CrudRelation r) {
        ensureOneToMany(r);

        // Path is the relation's full path under the parent plus the child's own id segment.
        String path = r.getFullPath() + getIdPath(r.getInverseModel());
        String name = createOperationName("delete", r);

        // Attaching the relation as the action extension lets the delete find it, and the join
        // field argument carries the parent id from the path.
        op.createCrudOperation(c, context, r.getInverseModel(), path, name, new Callback() {
            @Override
            public void preAddArguments(FuncActionBuilder action) {
                action.setExtension(r);
                addJoinFieldArgument(action, r);
            }
        });
    }

}
