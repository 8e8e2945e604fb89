/*
 * Builds one route per "func" operation, at api level or model level, whose action calls the
 * ApiFunction resolved on the operation's MetaOperation. createOperation lets the function's info
 * rename the operation and add missing query parameters, adds a default 200 response, and wires
 * the action. It then runs the inherited pre- and post-configure steps, checks for a clashing
 * route, and loads the route into the context's routes as a dynamic route of the api.
 */
package jmms.engine.func;

import jmms.core.model.MetaOperation;

import leap.lang.Arrays2;
import leap.lang.Strings;
import leap.lang.http.HTTP;
import leap.lang.meta.MSimpleTypes;
import leap.web.action.FuncActionBuilder;
import leap.web.api.config.ApiConfigException;
import leap.web.api.meta.model.MApiOperationBuilder;
import leap.web.api.meta.model.MApiParameter;
import leap.web.api.meta.model.MApiParameterBuilder;
import leap.web.api.meta.model.MApiResponseBuilder;
import leap.web.api.restd.RestdContext;
import leap.web.api.restd.RestdModel;
import leap.web.api.restd.RestdOperationDef;
import leap.web.api.restd.RestdOperationProvider;
import leap.web.api.restd.ScriptOperationProvider;
import leap.web.route.RouteBuilder;

/**
 * Operations of type "func": one route per operation, running the ApiFunction the operation
 * reader resolved from its func bean (e.g. the "js" provider for .js files).
 */
public class FuncOperationProvider extends ScriptOperationProvider implements RestdOperationProvider {

    public static final String TYPE = "func";

    /**
     * One shared instance with no overrides is passed to every function call.
     */
    private static final ApiFunctionContext CONTEXT = new ApiFunctionContext() {};

    @Override
    public void createApiOperation(RestdContext context, RestdOperationDef od) {
        createOperation(context, null, od, fullPath(context.getApi().getConfigurator(), opPath(od)));
    }

    @Override
    public void createModelOperation(RestdContext context, RestdModel model, RestdOperationDef od) {
        createOperation(context, model, od, fullModelPath(context.getApi().getConfigurator(), model, opPath(od)));
    }

    protected String opPath(RestdOperationDef od) {
        // An explicit path is used as is; otherwise the path is "/" followed by the
        // lower-underscore form of the operation name.
        return Strings.isEmpty(od.getPath()) ? "/" + Strings.lowerUnderscore(od.getName()) : od.getPath();
    }

    protected void createOperation(RestdContext ctx, RestdModel model, RestdOperationDef od, String path) {
        MApiOperationBuilder mo  = od.getMetaOperation();
        MetaOperation        mop = null == mo ? null : (MetaOperation) mo.getAttribute(MetaOperation.class.getName());
        // A missing meta operation, func or resolved bean all yield null and the same error; past
        // that check, mo is known to be non-null.
        ApiFunction          func = null == mop || null == mop.getFunc() ? null : mop.getFunc().getResolvedBean();
        if(null == func) {
            throw new ApiConfigException("No function resolved for operation '" + od.getName() + "' at " + od.getSource());
        }

        FuncActionBuilder action = new FuncActionBuilder();
        // The HTTP method defaults to GET when the operation declares none.
        RouteBuilder      route  = rm.createRoute(null == mo.getMethod() ? HTTP.Method.GET.name() : mo.getMethod().name(), path);

        action.setName(od.getName());

        ApiFunctionInfo fi = func.getInfo();
        if(null != fi) {
            // Names starting with '_' are anonymous and keep the operation's name.
            if(!Strings.isEmpty(fi.getName()) && !fi.getName().startsWith("_")) {
                action.setName(fi.getName());
                mo.setName(fi.getName());
            }
            // Function arguments not declared as parameters become required string query params.
            if(!Arrays2.isEmpty(fi.getArgs())) {
                for(String name : fi.getArgs()) {
                    // A parameter already declared under the same name is left as declared.
                    if(null == mo.getParameter(name)) {
                        MApiParameterBuilder p = new MApiParameterBuilder();
                        p.setName(name);
                        p.setLocation(MApiParameter.Location.QUERY);
                        p.setType(MSimpleTypes.STRING);
                        p.setRequired(true);
                        mo.addParameter(p);
                    }
                }
            }
        }

        // Runs after the function's args were added, so they get arguments too.
        createArguments(route, action, mo);

        // The default 200 response is added only when the operation declares no responses.
        if(mo.getResponses().isEmpty()) {
            MApiResponseBuilder r = new MApiResponseBuilder();
            r.setStatus(200);
            r.setDescription("OK");
            mo.addResponse(r);
        }

        action.setReturnType(Object.class);
        action.setExtension(mo);
        // The function receives the request params and the shared context; the declared return
        // type is Object.
        action.setFunction(params -> func.apply(CONTEXT, params));

        // The model-level preConfigure runs only for model operations, before the route-level one
        // that always runs.
        if(null != model) {
            preConfigure(ctx, model, action);
        }
        preConfigure(ctx, route, action, mo);

        // The action is built only after both preConfigure calls, so their changes are part of it.
        route.setAction(action.build());

        postConfigure(ctx, model, route, mo);

        // A clash with an existing route fails only when the def is neither explicitly prior nor
        // explicitly not prior; in either explicit case the route is registered anyway.
        if(!od.isExplicitPrior() && isOperationExists(ctx, route) && !od.isExplicitNotPrior()) {
            throw new ApiConfigException("Func operation '" + od.getName() + "' with path '" + path + "' already exists!");
        }

        ctx.getApi().getConfigurator().addDynamicRoute(rm.loadRoute(ctx.getRoutes(), route));
    }
}
