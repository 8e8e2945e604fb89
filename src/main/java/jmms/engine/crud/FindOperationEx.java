/*
 * Builds the GET-by-id routes for a model from its entity metadata. The standard find route is
 * kept unless the entity defines a "default" find. One route is then added for each entity find
 * operation under the model's id path. When the entity has a query view, the standard route reads
 * from it. Entity-defined finds instead build their executor from the operation's interceptors,
 * listeners and handler.
 */
package jmms.engine.crud;

import java.util.function.Function;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityFind;
import jmms.core.model.MetaEntityOpBase;

import leap.lang.Strings;
import leap.web.action.ActionParams;
import leap.web.action.FuncActionBuilder;
import leap.web.api.config.ApiConfigurator;
import leap.web.api.mvc.params.QueryOptionsBase;
import leap.web.api.orm.ModelExecutorContext;
import leap.web.api.orm.ModelQueryExecutor;
import leap.web.api.restd.RestdContext;
import leap.web.api.restd.RestdModel;
import leap.web.api.restd.crud.FindOperation;
import leap.web.route.RouteBuilder;

public class FindOperationEx extends FindOperation {

    @Override
    public void createCrudOperation(ApiConfigurator c, RestdContext context, RestdModel model) {

        MetaEntity entity = (MetaEntity) model.getAttribute(MetaEntity.class.getName());

        // The standard route is created when there is no entity or no find keyed "default". The
        // entity's other finds are still added below.
        if(null == entity || null == entity.getFinds().get("default")) {
            super.createCrudOperation(c, context, model);
        }

        if(null == entity || entity.getFinds().isEmpty()){
            return;
        }

        entity.getFinds().values().forEach(op -> {

            // A default find defined on the entity obeys the same config switch as the standard
            // route.
            if("default".equalsIgnoreCase(op.getName())) {
                if(!context.getConfig().allowFindModel(model.getName())){
                    return;
                }
            }

            createEntityOperation(c, context, model, entity, op);
        });

    }

    @Override
    protected Function<ActionParams, Object> createFunction(RestdContext context, RestdModel model, int start) {
        MetaEntity entity = (MetaEntity) model.getAttribute(MetaEntity.class.getName());
        // Only entities with a query view swap in the extended function. It has no operation, so
        // it reads from that view.
        if(null == entity || Strings.isEmpty(entity.getQueryView())){
            return super.createFunction(context, model, start);
        }
        return new FindFunctionEx(context, model, start, entity);
    }

    @Override
    protected void postConfigure(RestdContext context, RestdModel model, RouteBuilder route) {
        Utils.withPermsForRead(model, route,"Find");
        super.postConfigure(context, model, route);
    }

    protected void createEntityOperation(ApiConfigurator c, RestdContext context, RestdModel model, MetaEntity entity, MetaEntityFind op) {

        boolean isDefault = "default".equalsIgnoreCase(op.getName());

        // Non-default finds append '/' and their path after the id path. For example, an operation
        // path 'detail' gives model path + id path + '/detail'.
        String path = fullModelPath(c, model) + getIdPath(model) + (isDefault ? "" : "/" + op.getPath());
        String name = Strings.lowerCamel("find", isDefault ? model.getName() : op.getName());

        FuncActionBuilder action = new FuncActionBuilder(name);

        RouteBuilder route = rm.createRoute("GET", path);

        action.setFunction(new FindFunctionEx(context, model, entity, op));

        addIdArguments(context, action, model);

        addArgument(context, action, QueryOptionsBase.class, "options");

        addModelResponse(action, model);

        preConfigure(context, model, action);

        route.setAction(action.build());

        setCrudOperation(route, "find");
        postConfigure(context, model, route);
        // The operation's anonymous flag and security are applied after the model-level read
        // permissions.
        postConfigure(route, entity, op);

        // When an equal operation already exists, this route is not registered.
        if(isOperationExists(context, route)) {
        	return;
        }

        c.addDynamicRoute(rm.loadRoute(context.getRoutes(), route));
    }

    protected void postConfigure(RouteBuilder route, MetaEntity entity, MetaEntityOpBase op) {
        // A null anonymous flag keeps the route's current setting.
        if(null != op.getAnonymous()) {
            route.setAllowAnonymous(op.getAnonymous());
        }
        Utils.withPerms(route, op.getSecurity());
    }

    private class FindFunctionEx extends FindFunction {

        private final MetaEntity entity;
        private final MetaEntityFind op;

        public FindFunctionEx(RestdContext context, RestdModel model, int start, MetaEntity entity) {
            super(context.getApi(), context.getDao(), model, start);
            this.entity = entity;
            // A null op marks the query-view variant used by createFunction.
            this.op = null;
        }

        public FindFunctionEx(RestdContext context, RestdModel model, MetaEntity entity, MetaEntityFind op) {
            super(context.getApi(), context.getDao(), model, 0);
            this.entity = entity;
            this.op = op;
        }

        @Override
        public Object apply(ActionParams params) {
            return super.apply(params);
        }

        @Override
        protected ModelQueryExecutor newQueryExecutor(ModelExecutorContext context) {
            if(null == op){
                // Query-view variant: the standard executor, reading from the entity's query view.
                return super.newQueryExecutor(context)
                        .fromSqlView(entity.getQueryView());
            }
            // Operation variant: the executor is built from the operation's resolved interceptors,
            // listeners and find handler. The query view is not applied here.
            return mef.newQueryExecutor(context, op.getResolvedInterceptors())
                    .withListeners(op.getResolvedListeners())
                    .withFindHandler(op.getResolvedHandler());
        }
    }

}
