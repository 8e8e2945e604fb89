/*
 * Turns script-defined operations into HTTP routes. The operation path is completed and a meta
 * operation is built or reused. A FuncInfo parsed from the script, when there is one, supplies the
 * operation name and query parameters. The script is then rewritten into an immediately invoked
 * function and compiled into a JsModule. Each request runs that module through JsAction, and for
 * the length of the call the request parameters are also exposed, read-only, as the engine context
 * variable $params. Each route is checked for clashes before it is added as a dynamic route to the
 * API configurator.
 */
package jmms.engine.js;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import javax.script.ScriptException;

import leap.core.annotation.Inject;
import leap.lang.Arrays2;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.http.HTTP;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.meta.MSimpleTypes;
import leap.lang.meta.MType;
import leap.lang.resource.Resource;
import leap.web.action.ActionParams;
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

@Deprecated
class JsOperationProvider extends ScriptOperationProvider implements RestdOperationProvider {

    private static final Log log = LogFactory.get(JsOperationProvider.class);

    @Inject
    private JsEngine engine;

    private static final String PARAMS = "$params";

    public void createApiOperation(RestdContext context, RestdOperationDef od) {
        String opPath = od.getPath();

        // An operation without an explicit path is mounted at '/' plus its name after
        // Strings.lowerUnderscore.
        if(Strings.isEmpty(opPath)) {
            opPath = "/" + Strings.lowerUnderscore(od.getName());
        }

        String path = fullPath(context.getApi().getConfigurator(), opPath);

        try {
            // Only API-level creation logs the script path before rethrowing; failures in model
            // operations propagate without it.
            createOperation(context, null, od, path);
        }catch(RuntimeException e) {
            log.error("Error create operation '{}'", od.getScriptPath());
            throw e;
        }
    }

    public void createModelOperation(RestdContext context, RestdModel model, RestdOperationDef od) {
        String opPath = od.getPath();

        if(Strings.isEmpty(opPath)) {
            opPath = "/" + Strings.lowerUnderscore(od.getName());
        }

        String path = fullModelPath(context.getApi().getConfigurator(), model, opPath);

        createOperation(context, model, od, path);
    }

    protected void createOperation(RestdContext ctx, RestdModel model, RestdOperationDef op, String path) {
        // GET is used only when the meta operation is absent or declares no method.
        String verb = "GET";

        String  script   = op.getScript();
        Resource resource = op.getSource() instanceof Resource ? (Resource)op.getSource() : null;
        // Debug wrapping needs a file-backed resource, because its file path is written into the
        // sourceURL line, and a script that JsModule.isStartsWithSourceUrl accepts.
        boolean debug = null != resource && resource.isFile() && JsModule.isStartsWithSourceUrl(script);

        MApiOperationBuilder mo = op.getMetaOperation();

        if(null == mo){
            mo = new MApiOperationBuilder();
            mo.setName(op.getName());
            mo.setMethod(HTTP.Method.valueOf(verb));
        }else if(null != mo.getMethod()){
            verb = mo.getMethod().name();
        }

        FuncActionBuilder action = new FuncActionBuilder();
        RouteBuilder      route  = rm.createRoute(verb, path);

        action.setName(op.getName());

        //parse script function.
        FuncInfo fi = FuncInfo.parse(script);
        if(null != fi) {

            // Anonymous functions and names starting with an underscore keep the operation's own
            // name.
            if (!Strings.isEmpty(fi.getName()) && !fi.getName().startsWith("_")) {
                action.setName(fi.getName());
                mo.setName(fi.getName());
            }

            // Each script argument missing from the meta operation becomes a required string query
            // parameter; parameters already declared keep their own settings.
            if (!Arrays2.isEmpty(fi.getArgs())) {
                for (String name : fi.getArgs()) {
                    if(mo.getParameter(name) == null) {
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

        // Runs after the script arguments are added, so those arguments are included in the
        // action's arguments.
        createArguments(route, action, mo);

        boolean hasReturnType = true;
        MType   returnType = null;

        // With no declared response, a plain 200 OK response is added and the result is returned
        // unconverted; otherwise the first response's type, if set, drives conversion in JsAction.
        if(mo.getResponses().isEmpty()){

            MApiResponseBuilder r = new MApiResponseBuilder();
            r.setStatus(200);
            r.setDescription("OK");

            mo.addResponse(r);

            hasReturnType = false;
        }else{
            MApiResponseBuilder r = mo.getResponses().get(0);
            if(null == r.getType()) {
                hasReturnType = false;
            }else{
                returnType = r.getType();
            }
        }

        action.setReturnType(Object.class);
        action.setExtension(mo);

        // Names the module and error messages when the definition has no script path.
        String url = Strings.isEmpty(op.getScriptPath()) ? "<script>" : op.getScriptPath();

        String js;

        js = wrap(resource, debug, script);

        JsModule module;

        try {
            if(op.getSource() instanceof Resource) {
                module = engine.createModule((Resource)op.getSource(), js);
            }else{
                module = engine.createModule(url, js);
            }

            module.compile(false);
        } catch (ScriptException e) {
            throw new IllegalStateException("Err create js module at " + url + ", " + e.getMessage(), e);
        }

        // op.getPath() is the raw configured path, possibly empty, not the computed route path;
        // JsAction uses it only for toString.
        action.setFunction(new JsAction(op.getPath(), op.getScriptPath(), module, hasReturnType, returnType));

        // Model-level configuration applies only to model operations and runs before route-level
        // configuration.
        if(null != model) {
            preConfigure(ctx, model, action);
        }

        preConfigure(ctx, route, action, mo);

        route.setAction(action.build());

        postConfigure(ctx, model, route, mo);

        // A clash with an existing route fails only when the definition marks neither explicit
        // priority nor explicit non-priority.
        if(!op.isExplicitPrior() && isOperationExists(ctx, route) && !op.isExplicitNotPrior()) {
            throw new ApiConfigException("Js operation '" + op.getName() + "' with path '" + path + "' already exists!");
        }

        ctx.getApi().getConfigurator().addDynamicRoute(rm.loadRoute(ctx.getRoutes(),route));
    }

    private String wrap(Resource res, boolean debug, String script){
        if(debug) {
            int i;
            for (i = 0; i < script.length(); i++) {
                char c = script.charAt(i);
                if(c=='\r' || c=='\n'){
                    break;
                }
            }

            StringBuilder s = new StringBuilder();

            // Appends the line break that ended the first line, or one of its own when the script
            // has none.
            s.append(i < script.length() ? script.charAt(i) : '\n');
            int j;
            for(j = Math.min(i+1, script.length()); j < script.length(); j++){
                char c= script.charAt(j);
                if(!Character.isWhitespace(c)) {
                    break;
                }else{
                    s.append(c);
                }
            }

            script = wrap(script.substring(j));
            String sourceUrlLine = "//@ sourceURL=" + res.getFilepath() + s.toString();
            script = sourceUrlLine + script;
        }else{
            script = wrap(script);
        }

        return script;
    }

    /**
     * Turns the script into an immediately invoked function by cutting out the first 'function'
     * keyword through its first ')', so the body runs with no parameters: 'function f(a){ return
     * a; }' becomes '(function(){ return a; }\n)()'. Code before the keyword is moved inside a new
     * block. A script with no 'function' followed by ')' is wrapped whole.
     */
    private String wrap(String script) {
        int index0 = script.indexOf("function");
        int index1 = index0 >= 0 ? script.indexOf(')', index0) : -1;

        if(index0 < 0 || index1 <= index0){
            script = "(function(){" + script + "\n})()";
            return script;
        }

        int index2 = JsUtils.findNextExternalFunction(script, index1 + 1);
        if(index2 < 0){
            String part0 = script.substring(0, index0);
            String part1 = script.substring(index1+1);
            if(Strings.isBlank(part0)) {
                script = "(function()" + part0 + part1 + "\n)()";
            }else {
                script = "(function(){" + part0 + part1 + "\n})()";
            }
        }else{
            // Later top-level functions found by JsUtils stay after the call as declarations:
            // 'function main(){ return h(); }\nfunction h(){}' gives '(function(){ return h();
            // })()' followed by '\nfunction h(){}'.
            String part0 = (index0 == 0) ? "" : script.substring(0, index0);
            String part1 = script.substring(index1 + 1, index2);
            String part2 = script.substring(index2);
            if(Strings.isBlank(part0)) {
                script = "(function()" + part0 + part1 + ")()" + part2;
            }else {
                script = "(function(){" + part0 + part1 + "})()" + part2;
            }
        }

        return script;
    }

    /**
     * Request handler bound to one compiled module; it holds the response type decided when the
     * route was built.
     */
    private class JsAction implements Function<ActionParams, Object> {
        private final String path;
        private final String scriptPath;
        private final JsModule module;
        private final boolean returnTypeDefined;
        private final MType returnType;

        public JsAction(String path, String scriptPath, JsModule module, boolean returnTypeDefined, MType returnType) {
            this.path = path;
            this.scriptPath = scriptPath;
            this.module = module;
            this.returnTypeDefined = returnTypeDefined;
            this.returnType = returnType;
        }

        @Override
        public Object apply(ActionParams params) {
            try {

                try {
                    Map<String, Object> map = params.toMap();

                    // $params is set before eval and removed in the finally block, so a failed
                    // call leaves no stale parameters in the engine context.
                    engine.setContextVariable(PARAMS, Collections.unmodifiableMap(map));

                    Object value = JsConvert.convert(module.eval(map));

                    log.debug("Result : {}", value);

                    // Only simple response types trigger conversion to their Java type; a null
                    // result and complex types pass through as returned.
                    if(returnTypeDefined) {
                        if(null != value && returnType.isSimpleType()) {
                            value = Converts.convert(value, returnType.asSimpleType().getJavaType());
                        }
                    }

                    return value;
                } catch (RuntimeException e) {
                    // Unchecked exceptions pass through unchanged; checked ones are wrapped with
                    // the same message.
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }finally{
                engine.removeContextVariable(PARAMS);
            }
        }

        @Override
        public String toString() {
            return Strings.isEmpty(scriptPath) ? path : scriptPath;
        }
    }
}
