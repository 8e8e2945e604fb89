/*
 * Represents one script or JSON source as a CommonJS-style module with its own module and exports
 * objects. Compilation is lazy and happens at most once. eval runs the source with engine bindings
 * plus require, module and exports, while require() either runs a .js source wrapped in a function
 * and returns module.exports, or decodes a .json source. require(name) resolves other modules
 * through the engine relative to this module and memoizes the result per name.
 */
package jmms.engine.js;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import jmms.core.ScriptModule;

import leap.lang.Args;
import leap.lang.Strings;
import leap.lang.json.JSON;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.resource.Resource;

/**
 * Compatible with CommonJS module.
 */
public class JsModule implements JsRequireFunction, ScriptModule {

    private static final Log log = LogFactory.get(JsModule.class);

    /**
     * Marker forms, matched case-insensitively at the start of a script.
     */
    private static final Set<String> DEBUG_PREFIXES = new HashSet<>();

    public static boolean isStartsWithSourceUrl(String s) {
        for(String prefix : DEBUG_PREFIXES) {
            if(Strings.startsWithIgnoreCase(s,prefix)){
                return true;
            }
        }
        return false;
    }


    private final JsEngine       engine;
    private final Resource       resource;
    private final String         filename;
    private final String         script;
    /**
     * CommonJS module object; requireJavascriptModule returns its 'exports' entry, so a script may
     * replace that entry.
     */
    private final Bindings       module;
    private final String         filepath;
    private       boolean        supportsRelativePath;
    /**
     * Starts as an empty bindings object and is replaced by whatever require() produces.
     */
    private       Object         exports;
    /**
     * Null until the first successful compile, which also fixes whether the script was wrapped.
     */
    private       CompiledScript compiled;

    /**
     * Results of require(String), keyed by the name as written.
     */
    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    JsModule(JsEngine engine, String filename, String script) throws ScriptException {
        this(engine, null, filename, script);
    }

    JsModule(JsEngine engine, Resource resource) throws ScriptException {
        this(engine, resource, engine.getFilePath(resource), resource.getContent());
    }

    JsModule(JsEngine engine, Resource resource, String script) throws ScriptException {
        this(engine, resource, engine.getFilePath(resource), script);
    }

    /**
     * filename must be non-empty. filepath prefers the real file path so sourceURL lines point at
     * the file, and relative paths are supported only for file resources.
     */
    JsModule(JsEngine engine, Resource resource, String filename, String script) throws ScriptException {
        Args.notEmpty(filename, "filename");

        this.engine   = engine;
        this.resource = resource;
        this.filename = filename;
        this.script   = script;
        this.filepath = (null != resource && resource.isFile()) ? resource.getFilepath() : filename;
        supportsRelativePath = (null != resource && resource.isFile());

        // Both objects come from the shared engine but are separate for each module.
        module        = createBindings();
        exports       = createBindings();

        module.put("exports", exports);
    }

    public boolean compile() throws ScriptException {
        return this.compile(false);
    }

    /**
     * Returns true only when this call did the compiling; it returns false for an empty script or
     * when already compiled. Compile errors are rethrown as ScriptException tagged with the
     * filename.
     */
    public boolean compile(boolean wrap) throws ScriptException {
        if(null == compiled) {
            // An empty script leaves compiled null, and eval then returns null.
            if(Strings.isEmpty(script)) {
                log.warn("Script at '" + filename + "' is empty, return null");
                return false;
            }else{
                String js = wrap ? wrapScript(script) : script;
                try {
                    compiled = engine.compile(js);
                } catch (Exception e) {
                    throwScriptException(e.getMessage());
                }
            }
            return true;
        }else{
            return false;
        }
    }

    public Resource getResource() {
        return resource;
    }

    public String getFilename() {
        return filename;
    }

    public String getScript() {
        return script;
    }

    public Bindings getModule() {
        return module;
    }

    public Object getExports() {
        return exports;
    }

    public boolean isSupportsRelativePath() {
        return supportsRelativePath;
    }

    protected void setSupportsRelativePath(boolean supportsRelativePath) {
        this.supportsRelativePath = supportsRelativePath;
    }

    public Object eval() throws ScriptException {
        return eval(Collections.EMPTY_MAP);
    }

    public Object eval(Map<String, Object> vars) throws ScriptException {
        return eval(vars, false);
    }

    /**
     * JavaScript require passes null vars with wrap true; the public eval methods pass wrap false.
     */
    private Object eval(Map<String, Object> vars, boolean wrap) throws ScriptException {
        compile(wrap);
        if(null == compiled) {
            return null;
        }

        log.debug("Eval '{}'", filename);

        // require, module and exports are put last, so they override same-named variables.
        Bindings bindings = configure(engine.initEvalBindings(vars));

        return doEval(bindings);
    }

    /**
     * Example: '//@ debug\n  x();' becomes '//@ sourceURL=<filepath>\n  (function(){x();\n})()'.
     */
    private String wrapScript(String script) {
        if(isStartsWithSourceUrl(script)){
            int i =0;
            for(; i < script.length(); i++) {
                char c = script.charAt(i);
                if(c == '\r' || c == '\n') {
                    break;
                }
            }

            StringBuilder s = new StringBuilder();

            // A script of the marker line alone gets a line break of its own.
            s.append(i < script.length() ? script.charAt(i) : '\n');

            int j = Math.min(i+1, script.length());

            for(;j < script.length(); j++) {
                char c = script.charAt(j);

                if(!Character.isWhitespace(c)) {
                    break;
                }
                s.append(c);
            }

            script = "(function(){" + script.substring(j) + "\n})()";

            String sourceUrlLine = "//@ sourceURL=" + filepath + s.toString();
            script = sourceUrlLine + script;

            return script;
        }else{
            final String head = "(function(){";
            final String foot = "\n})()";

            return head + script + foot;
        }
    }

    @Override
    public Object require() throws ScriptException {
        // Chosen by filename suffix; any other suffix is rejected.
        if(filename.endsWith(".js")) {
            return requireJavascriptModule();
        }else if(filename.endsWith(".json")) {
            return requireJsonModule();
        }else {
            throw new IllegalStateException("Not supported module file '" + filename + "'");
        }
    }

    @Override
    public Object require(String module) throws Exception {
        if(Strings.isEmpty(module)) {
            throwScriptException("module must not be empty");
        }

        // Cache hits go through requireCached, so Requirable-backed results are re-required on
        // each hit.
        Object cached = cache.get(module);
        if(null != cached) {
            return engine.requireCached(cached);
        }

        cached = engine.require(module, this);
        // putIfAbsent keeps the first stored result when two threads miss at once, though each
        // caller still gets the value it resolved itself.
        cache.putIfAbsent(module, cached);
        return cached;
    }

    @Override
    public void throwScriptException(String msg) throws ScriptException {
        throw createScriptException(msg);
    }

    public ScriptException createScriptException(String msg) {
        return new ScriptException("[" + filename + "] - " + msg);
    }

    private Object requireJavascriptModule() throws ScriptException {
        // Wrapping gives the script its own function scope; reading module.exports back lets the
        // script assign a new exports object.
        eval(null, true);
        exports = module.get("exports");
        return exports;
    }

    private Object requireJsonModule() {
        // JSON modules are decoded from the text and never evaluated.
        exports = JSON.decode(script);
        return exports;
    }

    /**
     * Sets the engine's FILENAME for the duration of the run and restores the previous value;
     * JsContext enter and exit bracket the evaluation, with exit in finally so it also runs on
     * failure.
     */
    private Object doEval(Map vars) throws ScriptException {
        ScriptEngine se = engine.getScriptEngine();

        JsContext context = JsContext.enter(se, vars);

        String previousFilename = (String)se.get(ScriptEngine.FILENAME);
        se.put(ScriptEngine.FILENAME, filename);

        try {
            return compiled.eval(context);
        } catch (ScriptException e){
            throw createScriptException(e.getMessage());
        }finally {
            se.put(ScriptEngine.FILENAME, previousFilename);
            JsContext.exit(context);
        }

    }

    /**
     * require is bound to this module, so nested requires resolve relative to it.
     */
    private Bindings configure(Bindings bindings) {
        bindings.put("require", this);
        bindings.put("module", module);
        bindings.put("exports", exports);
        return bindings;
    }

    private Bindings createBindings() throws ScriptException {
        return engine.getScriptEngine().createBindings();
    }

    static {
        // Filled at class load; set order does not matter because any single match is enough.
        DEBUG_PREFIXES.add("//@ sourceURL");
        DEBUG_PREFIXES.add("//@sourceURL");
        DEBUG_PREFIXES.add("// @sourceURL");
        DEBUG_PREFIXES.add("//@ debug");
        DEBUG_PREFIXES.add("//@debug");
        DEBUG_PREFIXES.add("// @debug");
    }

}
