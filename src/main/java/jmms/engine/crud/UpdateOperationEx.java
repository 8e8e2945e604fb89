/*
 * Registers PATCH update routes for a restd model that carries a MetaEntity attribute.
 * createCrudOperation falls back to the inherited update route unless the entity stores an update
 * under the key "default", then builds one extra route per declared update op through
 * createEntityOperation. Each route runs an UpdateFunctionEx, whose executor is assembled from the
 * op's resolved interceptors, handler and listeners. Security is applied in two passes:
 * entity-level write permissions first, then the op's own anonymous flag and security, which
 * overwrite the first pass where they are set.
 */
package jmms.engine.crud;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityOpBase;
import jmms.core.model.MetaEntityUpdate;

import leap.lang.Strings;
import leap.web.action.FuncActionBuilder;
import leap.web.api.config.ApiConfigurator;
import leap.web.api.orm.ModelExecutorContext;
import leap.web.api.orm.ModelUpdateExecutor;
import leap.web.api.restd.RestdContext;
import leap.web.api.restd.RestdModel;
import leap.web.api.restd.crud.UpdateOperation;
import leap.web.route.RouteBuilder;

public class UpdateOperationEx extends UpdateOperation {

    @Override
    public void createCrudOperation(ApiConfigurator c, RestdContext context, RestdModel model) {
        MetaEntity entity = (MetaEntity) model.getAttribute(MetaEntity.class.getName());
        // The map lookup uses the exact key "default", while the loop below matches op names
        // case-insensitively.
        if (null == entity || null == entity.getUpdates().get("default")) {
            super.createCrudOperation(c, context, model);
        }

        // Without an entity or with no update ops, only the inherited route (if any) is
        // registered.
        if (null == entity || entity.getUpdates().isEmpty()) {
            return;
        }

        entity.getUpdates().values().forEach(op -> {
            // A default-named op gets no route at all when the config forbids updating this model.
            if ("default".equalsIgnoreCase(op.getName()) &&
                !context.getConfig().allowUpdateModel(model.getName())) {
                return;
            }
            createEntityOperation(c, context, model, entity, op);
        });
    }

    @Override
    protected void postConfigure(RestdContext context, RestdModel model, RouteBuilder route) {
        Utils.withPermsForWrite(model, route, "Update");
        super.postConfigure(context, model, route);
    }

    protected void createEntityOperation(ApiConfigurator c, RestdContext context, RestdModel model, MetaEntity entity, MetaEntityUpdate op) {
        final boolean isDefault = "default".equalsIgnoreCase(op.getName());

        // The default op uses the plain id path; any other op appends "/" and its own path, so an
        // op with path approve ends with the id path followed by /approve.
        String path     = fullModelPath(c, model) + getIdPath(model) + (isDefault ? "" : ("/" + op.getPath()));
        // The action name joins "update" with the model name for the default op, or with the op
        // name otherwise.
        String name     = Strings.lowerCamel("update", isDefault ? model.getName() : op.getName());
        FuncActionBuilder action = new FuncActionBuilder(name);
        RouteBuilder      route  = rm.createRoute("PATCH", path);

        action.setFunction(new UpdateFunctionEx(context, model, op));

        addIdArguments(context, action, model);
        addModelArgumentForUpdate(context, action, model);
        addNoContentResponse(action, model);
        preConfigure(context, model, action);

        route.setAction(action.build());
        setCrudOperation(route, "update");

        // Order matters: the entity-wide pass runs first so the op-specific pass can override
        // anonymous access and securities.
        postConfigure(context, model, route);
        postConfigure(route, entity, op);

        // When an operation already exists for this route it is left in place and this one is
        // dropped.
        if(isOperationExists(context, route)) {
            return;
        }

        c.addDynamicRoute(rm.loadRoute(context.getRoutes(), route));
    }

    /**
     * Applies per-op settings; a null anonymous flag keeps the earlier value, and a null security
     * leaves route securities unchanged.
     */
    protected void postConfigure(RouteBuilder route, MetaEntity entity, MetaEntityOpBase op) {
        if(null != op.getAnonymous()){
            route.setAllowAnonymous(op.getAnonymous());
        }

        Utils.withPerms(route, op.getSecurity());
    }

    /**
     * Update function bound to one declared op, so its executor uses that op's interceptors,
     * handler and listeners in place of the defaults.
     */
    protected class UpdateFunctionEx extends UpdateFunction {
        private final MetaEntityUpdate op;

        public UpdateFunctionEx(RestdContext context, RestdModel model, MetaEntityUpdate op) {
            super(context.getApi(), context.getDao(), model, 0);
            this.op = op;
        }

        @Override
        protected ModelUpdateExecutor newUpdateExecutor(ModelExecutorContext context) {
            // The resolved interceptors must be a ModelUpdateInterceptor array and the handler an
            // UpdateHandler; anything else fails here with a ClassCastException.
            return mef.newUpdateExecutor(context, op.getResolvedInterceptors())
                    .withHandler(op.getResolvedHandler())
                    .withListeners(op.getResolvedListeners());
        }
    }

}
