/*
 * Builds the DELETE routes for a model from its entity metadata. The framework's standard delete
 * route is kept unless the entity defines its own "default" delete. One route is then added for
 * each entity delete operation, each with its own path, executor pieces, anonymous flag and
 * security. The entity's cascade-delete flag decides whether a cascade options argument is offered
 * and which delete function runs.
 */
package jmms.engine.crud;

import java.util.function.Function;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityDelete;
import jmms.core.model.MetaEntityOpBase;

import leap.lang.Strings;
import leap.web.action.ActionParams;
import leap.web.action.FuncActionBuilder;
import leap.web.api.config.ApiConfigurator;
import leap.web.api.mvc.params.DeleteOptions;
import leap.web.api.orm.ModelDeleteExecutor;
import leap.web.api.orm.ModelExecutorContext;
import leap.web.api.restd.RestdContext;
import leap.web.api.restd.RestdModel;
import leap.web.api.restd.crud.DeleteOperation;
import leap.web.route.RouteBuilder;

public class DeleteOperationEx extends DeleteOperation {

    @Override
    public void createCrudOperation(ApiConfigurator c, RestdContext context, RestdModel model) {

        MetaEntity entity = (MetaEntity) model.getAttribute(MetaEntity.class.getName());

        // The standard route is created when there is no entity or no delete keyed "default". In
        // the latter case the entity's other deletes are still added below.
        if(null == entity || null == entity.getDeletes().get("default")){
            super.createCrudOperation(c, context, model);
        }

        if(null == entity || entity.getDeletes().isEmpty()){
            return;
        }

        entity.getDeletes().values().forEach(op -> {

            // A default delete defined on the entity obeys the same config switch as the standard
            // route. Named deletes skip this check.
            if("default".equalsIgnoreCase(op.getName())) {
                if(!context.getConfig().allowDeleteModel(model.getName())){
                    return;
                }
            }
            createEntityOperation(c, context, model, entity, op);
        });

    }

    @Override
    protected void addOtherArguments(ApiConfigurator c, RestdContext context, FuncActionBuilder action, RestdModel model) {
        MetaEntity entity = (MetaEntity) model.getAttribute(MetaEntity.class.getName());
        // Models without an entity, or without cascade delete, get no extra argument here.
        if(null != entity) {
            if (entity.isCascadeDelete()) {
                //has only cascade delete param.
                addArgument(context, action, DeleteOptions.class, "options");
            }
        }
    }

    @Override
    protected void postConfigure(RestdContext context, RestdModel model, RouteBuilder route) {
        Utils.withPermsForWrite(model, route,"Delete");
        super.postConfigure(context, model, route);
    }

    @Override
    protected Function<ActionParams, Object> createFunction(RestdContext context, RestdModel model, int start) {

        MetaEntity entity = (MetaEntity) model.getAttribute(MetaEntity.class.getName());
        if(null != entity) {
            if (entity.isCascadeDelete()) {
                return super.createFunction(context, model, start);
            }
            // Without cascade delete, the entity's models use a delete function with cascading
            // turned off.
            return new DeleteOperation.DeleteFunction(context.getApi(), context.getDao(), model, start, false);
        }
        return super.createFunction(context, model, start);
    }

    protected void createEntityOperation(ApiConfigurator c, RestdContext context, RestdModel model, MetaEntity entity, MetaEntityDelete op) {

        boolean isDefault = "default".equalsIgnoreCase(op.getName());

        // Default deletes use the model path plus the id path. Others also append '/' and the
        // operation path, so an operation path 'archive' gives model path + id path + '/archive'.
        String path = fullModelPath(c, model) + getIdPath(model) + (isDefault ? "" : "/" + op.getPath());
        String name = Strings.lowerCamel("delete", isDefault ? model.getName() : op.getName());

        FuncActionBuilder action = new FuncActionBuilder(name);

        RouteBuilder route = rm.createRoute("DELETE", path);

        // Passes the entity's cascade flag and the operation, so the executor is built from the
        // operation's own pieces.
        action.setFunction(new DeleteFunctionEx(context, model, entity.isCascadeDelete(), op));

        addIdArguments(context, action, model);

        //other arguments
        addOtherArguments(c, context, action, model);

        addNoContentResponse(action, model);

        preConfigure(context, model, action);

        route.setAction(action.build());
        setCrudOperation(route, "delete");
        postConfigure(context, model, route);
        // Operation-level settings are applied after the generic configuration, so a set anonymous
        // flag replaces the earlier one.
        postConfigure(route, entity, op);

        // When an equal operation already exists, that route stays and this one is not registered.
        if(isOperationExists(context, route)) {
            return;
        }

        c.addDynamicRoute(rm.loadRoute(context.getRoutes(), route));
    }

    protected void postConfigure(RouteBuilder route, MetaEntity entity, MetaEntityOpBase op) {
        // The anonymous flag changes only when the operation sets it. Null keeps the route's
        // current setting.
        if(null != op.getAnonymous()) {
            route.setAllowAnonymous(op.getAnonymous());
        }
        Utils.withPerms(route,  op.getSecurity());
    }

    protected class DeleteFunctionEx extends DeleteFunction {

        private final MetaEntityDelete op;

        public DeleteFunctionEx(RestdContext context, RestdModel model, boolean cascadeDelete, MetaEntityDelete op) {
            super(context.getApi(), context.getDao(), model, 0, cascadeDelete);
            this.op = op;
        }

        @Override
        protected ModelDeleteExecutor newDeleteExecutor(ModelExecutorContext context) {
            // The executor carries the operation's resolved interceptors, handler and listeners.
            return mef.newDeleteExecutor(context, op.getResolvedInterceptors())
                    .withHandler(op.getResolvedHandler())
                    .withListeners(op.getResolvedListeners());
        }
    }

}
