/*
 * Registers GET routes that query a relation of an entity. Many-to-one relations get a route built
 * here. Its function reads the parent id, runs a relation query executor and returns the single
 * related entity or record, or 404. Other relation types reuse QueryOperationEx on the relation's
 * path with the join field as a path argument. Query routes get read permissions tagged "Query".
 */
package jmms.engine.crud;

import java.util.function.Function;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaRelation;

import leap.core.annotation.Inject;
import leap.orm.dao.Dao;
import leap.web.action.ActionParams;
import leap.web.action.FuncActionBuilder;
import leap.web.api.Api;
import leap.web.api.config.ApiConfigurator;
import leap.web.api.meta.model.MApiModel;
import leap.web.api.mvc.ApiResponse;
import leap.web.api.mvc.params.QueryOptions;
import leap.web.api.mvc.params.QueryOptionsBase;
import leap.web.api.orm.QueryListResult;
import leap.web.api.orm.QueryOneResult;
import leap.web.api.orm.RelationExecutorContext;
import leap.web.api.orm.RelationQueryExecutor;
import leap.web.api.orm.SimpleRelationExecutorContext;
import leap.web.api.restd.RestdContext;
import leap.web.api.restd.RestdModel;
import leap.web.exception.NotFoundException;
import leap.web.route.RouteBuilder;

public class RelationQueryOperation extends RelationCrudOperation {

    @Inject
    protected QueryOperationEx op;

    @Override
    protected boolean isOperationEnabled(MetaEntity entity, MetaRelation relation) {
        // Enabled when the relation is marked queryable even if query generation is off.
        return relation.isQueryable() || relation.mustGetGens().isQueryEnabled();
    }

    @Override
    protected void createCrudOperation(ApiConfigurator c, RestdContext context, CrudRelation r) {
        if(r.isManyToOne()){
            RouteBuilder route = rm.createRoute("GET", r.getFullPath());

            FuncActionBuilder action = new FuncActionBuilder();
            action.setName(createOperationName("query", r));
            // The start index is the argument count before the id arguments are added, so the
            // function's argument positions begin there.
            action.setFunction(createFunction(context, r, action.getArguments().size()));

            addIdArguments(context, action, r.getModel());

            if(r.isManyToOne()) {
                addArgument(context, action, QueryOptionsBase.class, "options");
                addModelResponse(action, r.getInverseModel());
            }else {
                addArgument(context, action, QueryOptions.class, "options");
                addModelQueryResponse(action, r.getInverseModel());
            }

            // Configured on the owning model, while postConfigure below uses the inverse model, so
            // read permissions come from the target entity.
            preConfigure(context, r.getModel(), action);

            route.setAction(action.build());
            setCrudOperation(route, "queryRelation");

            postConfigure(context, r.getInverseModel(), route);

            // An operation already defined for this route is kept and nothing is added.
            if(isOperationExists(context, route)){
                return;
            }

            c.addDynamicRoute(rm.loadRoute(context.getRoutes(), route));
        }else {

            // Not guarded by ensureOneToMany, so many-to-many relations are also listed through
            // the shared query operation.
            String path = r.getFullPath();
            String name = createOperationName("query", r);

            op.createCrudOperation(c, context, r.getInverseModel(), path, name, new Callback() {
                @Override
                public void preAddArguments(FuncActionBuilder action) {
                    action.setExtension(r);
                    addJoinFieldArgument(action, r);
                }
            });
        }
    }

    @Override
    protected void postConfigure(RestdContext context, RestdModel model, RouteBuilder route) {
        Utils.withPermsForRead(model, route, "Query");
        super.postConfigure(context, model, route);
    }

    /**
     * The relation type picks the function: a single result for many-to-one, a list with an
     * optional total otherwise.
     */
    protected Function<ActionParams, Object> createFunction(RestdContext context, CrudRelation r, int start) {
        Api api = context.getApi();
        Dao dao = context.getDao();

        return r.isManyToOne() ? new RelationQueryOneFunction(api, dao, r, start) : new RelationQueryListFunction(api, dao, r, start);
    }

    protected abstract class AbstractRelationQueryFunction extends CrudFunction {

        protected final CrudRelation  r;

        /**
         * Looked up by name on the first call and cached for the function's lifetime.
         */
        private MApiModel inverseApiModel;

        public AbstractRelationQueryFunction(Api api, Dao dao, CrudRelation r, int start) {
            super(api, dao, r.getModel(), start);
            this.r = r;
        }

        /**
         * A new executor is built on every call from the owning model, the relation mapping and
         * path, and the inverse model and mapping.
         */
        protected RelationQueryExecutor newExecutor() {
            RelationExecutorContext context = new SimpleRelationExecutorContext(
                    api, dao,
                    am(),
                    em,
                    r.getMapping(), r.getPath(),
                    getInverseApiModel(), r.getInverseEntityMapping(), r.getInverseMapping());

            return mef.newRelationQueryExecutor(context);
        }

        protected MApiModel getInverseApiModel() {
            if (null == inverseApiModel) {
                inverseApiModel = api.getMetadata().getModel(r.getInverseModel().getName());
            }
            return inverseApiModel;
        }

    }

    protected class RelationQueryOneFunction extends AbstractRelationQueryFunction {

        public RelationQueryOneFunction(Api api, Dao dao, CrudRelation r, int start) {
            super(api, dao, r, start);
        }

        @Override
        public Object apply(ActionParams params) {
            Object id = id(params);
            QueryOptionsBase options = getWithId(params, 0);

            QueryOneResult result = newExecutor().queryOne(id, options);
            // An entity result wins over a record; only when both are null does the request answer
            // 404.
            if (null != result.entity) {
                return ApiResponse.of(result.entity);
            } else if(result.record == null) {
                throw new NotFoundException(r.getName() + " of " + am().getName() + "(" + id.toString() + ") not found");
            }else {
                return ApiResponse.of(result.record);
            }
        }

        public String toString() {
            return "Function:Find " + r.getInverseModel().getName() + " by " + model.getName() + "#" + r.getName();
        }

    }

    protected class RelationQueryListFunction extends AbstractRelationQueryFunction {

        public RelationQueryListFunction(Api api, Dao dao, CrudRelation r, int start) {
            super(api, dao, r, start);
        }

        @Override
        public Object apply(ActionParams params) {
            Object id = id(params);
            QueryOptions options = getWithId(params, 0);

            QueryListResult result = newExecutor().queryList(id, options);

            if(null != result.entity){
                return ApiResponse.of(result.entity);
            }

            // A count of -1 means no total was computed, so no header is sent; for example a count
            // of 42 sends "X-Total-Count: 42".
            if(result.count == -1){
                return ApiResponse.of(result.list);
            }

            return ApiResponse.of(result.list).setHeader("X-Total-Count", String.valueOf(result.count));
        }

        public String toString() {
            return "Function:Query " + r.getInverseModel().getName() + " by " + model.getName() + "#" + r.getName();
        }

    }

}
