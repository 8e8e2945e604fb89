/*
 * Builds the create routes for a model: the inherited create route unless the entity defines a
 * "default" create, plus one POST route for each create the MetaEntity defines. The default create
 * is served at the model path and named ones at the model path plus their own path. Each route
 * needs the "Create" write permissions, then gets the create's own anonymous flag and security.
 * Its function runs an executor built with that create's interceptors, handler and listeners. The
 * MetaEntity is read from the model attribute that DefaultRestdConverter stores.
 */
package jmms.engine.crud;

import java.util.function.Function;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityCreate;

import leap.lang.Strings;
import leap.web.action.ActionParams;
import leap.web.action.FuncActionBuilder;
import leap.web.api.config.ApiConfigurator;
import leap.web.api.orm.ModelCreateExecutor;
import leap.web.api.orm.ModelExecutorContext;
import leap.web.api.restd.RestdContext;
import leap.web.api.restd.RestdModel;
import leap.web.api.restd.crud.CreateOperation;
import leap.web.route.RouteBuilder;

/**
 * Controller operation 'Create'.
 */
public class CreateOperationEx extends CreateOperation {

    public static final String DEFAULT = "default";

    /**
     * Creates the model operation.
     */
    @Override
    public void createCrudOperation(ApiConfigurator c, RestdContext context, RestdModel model) {
        // Null for models that carry no MetaEntity attribute; such models get only the inherited
        // create.
        MetaEntity entity = (MetaEntity) model.getAttribute(MetaEntity.class.getName());

        // A "default" create defined on the entity takes the place of the inherited route.
        if (null == entity || null == entity.getCreate(CreateOperationEx.DEFAULT)) {
            super.createCrudOperation(c, context, model);
        }

        if (null == entity || entity.getCreates().isEmpty()) {
            return;
        }

        entity.getCreates().values().forEach(op -> {
            // Only the default create obeys allowCreateModel; named creates are added whatever
            // that setting says.
            if (CreateOperationEx.DEFAULT.equalsIgnoreCase(op.getName())) {
                if (!context.getConfig().allowCreateModel(model.getName())) {
                    return;
                }
            }
            createEntityCreateOp(c, context, model, entity, op);
        });
    }

    @Override
    protected void postConfigure(RestdContext context, RestdModel model, RouteBuilder route) {
        Utils.withPermsForWrite(model, route, "Create");
        super.postConfigure(context, model, route);
    }

    @Override
    protected Function<ActionParams, Object> createFunction(RestdContext context, RestdModel model, int start) {
        return super.createFunction(context, model, start);
    }

    protected void createEntityCreateOp(ApiConfigurator c, RestdContext context, RestdModel model, MetaEntity entity, MetaEntityCreate op) {
        boolean isDefault = CreateOperationEx.DEFAULT.equalsIgnoreCase(op.getName());

        // If the full model path is /users, a create with path import is served at /users/import
        // and the default one at /users.
        String path = fullModelPath(c, model) + (isDefault ? "" : "/" + op.getPath());
        // Named after the model for the default create, and after the create's own name otherwise.
        String name = Strings.lowerCamel("create", (isDefault ? model.getName() : op.getName()));

        FuncActionBuilder action = new FuncActionBuilder(name);
        RouteBuilder route = rm.createRoute("POST", path);

        action.setFunction(new CreateFunctionEx(context, model, op));
        addModelArgumentForCreate(context, action, model);
        // A successful create answers 201 with the model as its body.
        addModelResponse(action, model).setStatus(201);

        preConfigure(context, model, action);

        route.setAction(action.build());
        setCrudOperation(route, "create");

        //Post configure.
        postConfigure(context, model, route);
        // Runs after the inherited postConfigure, so the create's own anonymous flag and security
        // are applied last.
        postConfigure(route, entity, op);

        if (isOperationExists(context, route)) {
            return;
        }

        //Use dynamic to make sure this route can overwrite static routes.
        c.addDynamicRoute(rm.loadRoute(context.getRoutes(), route));

    }

    protected void postConfigure(RouteBuilder route, MetaEntity entity, MetaEntityCreate op) {
        // A null flag leaves the anonymous setting the route already has.
        if (null != op.getAnonymous()) {
            route.setAllowAnonymous(op.getAnonymous());
        }

        Utils.withPerms(route, op.getSecurity());
    }

    protected class CreateFunctionEx extends CreateFunction {
        private final MetaEntityCreate op;

        public CreateFunctionEx(RestdContext context, RestdModel model, MetaEntityCreate op) {
            // Starts at argument 0 because the record is the action's only argument.
            super(context.getApi(), context.getDao(), model, 0);
            this.op = op;
        }

        /**
         * Swaps in an executor that uses this create's interceptors, handler and listeners.
         */
        protected ModelCreateExecutor newCreateExecutor(ModelExecutorContext context) {
            return mef.newCreateExecutor(context, op.getResolvedInterceptors())
                    .withHandler(op.getResolvedHandler())
                    .withListeners(op.getResolvedListeners());
        }
    }
}
