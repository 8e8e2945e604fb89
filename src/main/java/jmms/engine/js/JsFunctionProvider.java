/*
 * Turns an API operation's script into an ApiFunction backed by a compiled JsModule. createBean
 * notes whether the first response declares a type, rewrites the script into an immediately
 * invoked function and compiles it once. apply evaluates that function on each call, passing the
 * request parameters as variables and also as the read-only context variable $params, which is
 * removed afterwards. Results are converted from script values and, for simple declared return
 * types, to the matching Java type.
 */
package jmms.engine.js;

import java.util.Collections;
import java.util.Map;

import javax.script.ScriptException;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaBean;
import jmms.core.model.MetaOperation;
import jmms.core.model.MetaResponse;
import jmms.engine.func.ApiFunction;
import jmms.engine.func.ApiFunctionContext;
import jmms.engine.func.ApiFunctionInfo;
import jmms.engine.func.ApiFunctionProvider;

import leap.core.annotation.Inject;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.meta.MType;
import leap.lang.resource.Resource;
import leap.web.action.ActionParams;
import leap.web.api.meta.model.MApiResponseBuilder;

public class JsFunctionProvider implements ApiFunctionProvider {

    private static final Log log = LogFactory.get(JsFunctionProvider.class);

    @Inject
    protected JsEngine engine;

    private static final String PARAMS = "$params";

    @Override
    public Class<?> getConfigurationClass() {
        return null;
    }

    @Override
    public ApiFunction createBean(MetaApi api, MetaOperation op, MetaBean mb) {
        String script = op.getScript();
        Resource resource = op.getResource();

        // Debug mode needs a file resource, because the marker line is rewritten with the
        // resource's file path.
        boolean debug = null != resource && resource.isFile() && JsModule.isStartsWithSourceUrl(script);

        FuncInfo fi = FuncInfo.parse(script);

        boolean hasReturnType = true;
        MType returnType      = null;

        // With no responses, or a first response without a type, the result is returned without
        // type conversion.
        if(op.getResponses().isEmpty()) {
            MApiResponseBuilder r = new MApiResponseBuilder();
            r.setStatus(200);
            r.setDescription("OK");

            hasReturnType = false;
        }else{
            MetaResponse r = op.getResponses().get(0);
            if(null == r.getType()){
                hasReturnType = false;
            }else{
                returnType = r.getResolvedType();
            }
        }

        // Names the module when there is no resource, and appears in compile errors.
        String url = Strings.isEmpty(op.getScriptPath()) ? "<script>" : op.getScriptPath();
        String js = wrap(resource, debug, script);

        JsModule module;
        try {
            if(null != resource) {
                module = engine.createModule(resource, js);
            }else{
                module = engine.createModule(url, js);
            }
            // Compiled here so syntax errors surface when the bean is created instead of on the
            // first call; the script is already wrapped, hence false.
            module.compile(false);
        } catch (ScriptException e) {
            throw new IllegalStateException("Err create js module at " + url + ", " + e.getMessage(), e);
        }

        return new JsFunction(fi, op.getPath(), op.getScriptPath(), module, hasReturnType, returnType);
    }

    /**
     * In debug mode, splits off the marker line, wraps the rest, and prepends '//@ sourceURL='
     * plus the file path, keeping the marker's original line break and the whitespace that
     * followed it.
     */
    private String wrap(Resource res, boolean debug, String script) {
        if(debug){
            int i =0;
            // Finds the end of the marker line; if there is none, i equals the length and a line
            // break is appended below.
            for(; i < script.length(); i++) {
                char c = script.charAt(i);
                if(c == '\r' || c == '\n') {
                    break;
                }
            }

            StringBuilder s = new StringBuilder();

            s.append(i < script.length() ? script.charAt(i) : '\n');

            int j = Math.min(i+1, script.length());

            for(;j < script.length(); j++) {
                char c = script.charAt(j);

                if(!Character.isWhitespace(c)) {
                    break;
                }
                s.append(c);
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
     * Drops the header of the first 'function ...(...)' found after the header comment and turns
     * the script into an immediately invoked function. For example, 'function(a){ return a; }'
     * becomes '(function(){ return a; }\n)()', so 'a' resolves from the evaluation variables. A
     * later top-level function stays after the call, and a script with no header becomes the body
     * whole.
     */
    private String wrap(String script) {
        int index0 = script.indexOf("function", JsUtils.skipHeaderComment(script));
        int index1 = index0 >= 0 ? script.indexOf(')', index0) : -1;
        if(index0 >= 0 && index1 > index0) {
            int index2 = JsUtils.findNextExternalFunction(script, index1 + 1);
            if(index2 < 0) {
                String part0 = script.substring(0, index0);
                String part1 = script.substring(index1 + 1);

                // With a blank prefix, the function's own braces form the body; otherwise new
                // braces enclose the prefix and the original braces, which then act as an inner
                // block.
                if(Strings.isBlank(part0)) {
                    script = "(function()" + part0 + part1 + "\n)()";
                }else{
                    script = "(function(){" + part0 + part1 + "\n})()";
                }
            }else{
                String part0 = index0 == 0 ? "" : script.substring(0, index0);
                String part1 = script.substring(index1 +1, index2);
                String part2 = script.substring(index2);

                if(Strings.isBlank(part0)) {
                    script = "(function()" + part0 + part1 + ")()" + part2;
                }else{
                    script = "(function(){" + part0 + part1 + "})()" + part2;
                }
            }
        }else{
            script = "(function(){" + script + "\n})()";
        }
        return script;
    }

    /**
     * Holds the compiled module; one instance serves every call of the operation.
     */
    private class JsFunction implements ApiFunction{

        private final FuncInfo info;
        private final String path;
        private final String scriptPath;
        private final JsModule module;
        private final boolean returnTypeDefined;
        private final MType returnType;

        public JsFunction(FuncInfo info, String path, String scriptPath, JsModule module, boolean returnTypeDefined, MType returnType) {
            this.info = info;
            this.path = path;
            this.scriptPath = scriptPath;
            this.module = module;
            this.returnTypeDefined = returnTypeDefined;
            this.returnType        = returnType;
        }

        @Override
        public ApiFunctionInfo getInfo() {
            return info;
        }

        @Override
        public Object apply(ApiFunctionContext context, ActionParams params) {
            try {
                Map<String, Object> map = params.toMap();

                // $params is a read-only view of the same map passed as variables; it is removed
                // in finally so it does not linger on this thread.
                engine.setContextVariable(PARAMS, Collections.unmodifiableMap(map));
                Object value = JsConvert.convert(module.eval(map));

                if(log.isDebugEnabled()) {
                    log.debug("Result : {}", value);
                }

                // Only simple return types are converted; null results and complex types are
                // returned as they are.
                if(returnTypeDefined && null != value && returnType.isSimpleType()) {
                    value = Converts.convert(value, returnType.asSimpleType().getJavaType());
                }

                return value;
            }catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }finally {
                engine.removeContextVariable(PARAMS);
            }
        }

        @Override
        public String toString() {
            return Strings.isEmpty(scriptPath) ? path : scriptPath;
        }
    }

}
