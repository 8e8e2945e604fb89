/*
 * Hosts two Nashorn engines, a plain one and an ES6 one, and resolves CommonJS-style requires for
 * script modules. A module name is resolved in this order: by a provider prefix such as 'p:x', by
 * any provider that claims the bare name, by a script resource found through the resolvers, and
 * finally as a bean. Resource modules are cached both by requiring file plus path and by resource
 * URL, and each is evaluated once. Every evaluation gets bindings layered from global, engine,
 * thread-context, provider and caller variables. initGlobal must run before init, and reload drops
 * all caches and rebuilds the engine variables.
 */
package jmms.engine.js;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import jmms.core.Requirable;
import jmms.engine.Config;
import jmms.engine.js.module.BeanModuleProvider;
import jmms.engine.js.wrapper.JavaClass;
import jmms.engine.js.wrapper.JavaObject;

import leap.core.annotation.Inject;
import leap.lang.Classes;
import leap.lang.Strings;
import leap.lang.Try;
import leap.lang.annotation.Init;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.resource.Resource;

/**
 * Js engine instance.
 */
public class JsEngine {

    protected static final Log log = LogFactory.get(JsEngine.class);

    /**
     * Marker stored in moduleClasses for classes that wrap passes through as they are, so the
     * class checks run only once per class.
     */
    private static final Object NOT_FOUND = new Object();
    /**
     * Static, so the per-thread variables are shared by every engine instance used on the same
     * thread; they reach scripts as $context and as top-level names.
     */
    private static ThreadLocal<Map<String, Object>> contextVariables = new ThreadLocal<>();

    @Inject
    protected Config cfg;
    @Inject
    protected JsVariableProvider[] variableProviders;
    @Inject
    protected Map<String, JsModuleProvider> moduleProviders;
    @Inject
    protected JsResourceResolver[] resourceResolvers;
    @Inject
    protected BeanModuleProvider beanModuleProvider;

    /**
     * Created without options and used only by evalJavaType.
     */
    protected NashornScriptEngine  javaEngine;
    /**
     * ES6-enabled engine that compiles and evaluates every module script and supplies all bindings
     * objects.
     */
    protected NashornScriptEngine  engine;
    protected ScriptObjectMirror   objectConstructor;
    protected JsModule             main;
    /**
     * Keyed by requiring module filename, '#', and the path as written, so the same path required
     * from different modules is looked up separately.
     */
    protected Map<String, CachedModule> relativeModules = new ConcurrentHashMap<>();
    /**
     * Keyed by resource URL, so two relative paths that reach one file share a single module and
     * its exports.
     */
    protected Map<String, CachedModule> absoluteModules = new ConcurrentHashMap<>();
    /**
     * Maps each runtime class to its JavaClass wrapper or to NOT_FOUND.
     */
    protected Map<Class<?>, Object>  moduleClasses    = new ConcurrentHashMap<>();
    protected Map<String, Object>    globalVars       = new HashMap<>();
    protected Map<String, Object>    engineVars       = new HashMap<>();

    /**
     * Stores the given map itself, so later changes to it are visible to scripts evaluated on this
     * thread.
     */
    public void setContextVariables(Map<String, Object> vars) {
        contextVariables.set(vars);
    }

    public void setContextVariable(String name, Object value) {
        Map<String, Object> context = contextVariables.get();
        // Created lazily, so callers need not call setContextVariables first.
        if(null == context){
            context = new HashMap<>();
            contextVariables.set(context);
        }
        context.put(name, value);
    }

    /**
     * Returns null when the thread has no context map or the name is absent.
     */
    public Object removeContextVariable(String name) {
        Map<String, Object> context = contextVariables.get();
        if(null != context){
            return context.remove(name);
        }
        return null;
    }

    public void clearContextVariables() {
        // Drops the whole map, so the next evaluation gets no $context binding at all.
        contextVariables.set(null);
    }

    /**
     * Runs at bean initialization: creates both engines, caches the script Object constructor,
     * creates the main module that anchors top-level requires, and fills globalVars once from each
     * provider in order.
     */
    @Init
    protected void initGlobal() throws Throwable {
        NashornScriptEngineFactory f = new NashornScriptEngineFactory();

        String[] options = new String[] {"--language=es6"};

        this.javaEngine = (NashornScriptEngine) f.getScriptEngine();
        this.engine = (NashornScriptEngine) f.getScriptEngine(options);
        // Evaluated in the ES6 engine, so the constructor belongs to the global that runs modules.
        this.objectConstructor = (ScriptObjectMirror) engine.eval("Object");

        // Its script is empty and never compiles; requires made through the engine resolve
        // relative to it.
        this.main = new JsModule(this, "<main>", "");

        for(JsVariableProvider vp : variableProviders) {
            vp.initGlobalVariables(this, globalVars);
        }
    }

    /**
     * Fills engineVars from each provider in order; reload later rebuilds them into a fresh map.
     */
    public void init() throws Exception {
        for(JsVariableProvider vp : variableProviders) {
            vp.initEngineVariables(this, engineVars);
        }
    }

    /**
     * Clears all module caches so the next require re-reads resources, then asks providers and
     * resolvers to reload. Try.catchAll swallows a failure in any single reload so that the rest
     * still run.
     */
    public void reload() {
        //module
        relativeModules.clear();
        absoluteModules.clear();
        moduleClasses.clear();
        moduleProviders.values().forEach(p -> Try.catchAll(() -> p.reload()));

        for(JsResourceResolver bean : resourceResolvers) {
            Try.catchAll(() -> bean.reload());
        }

        //global vars
        for(JsVariableProvider bean : variableProviders) {
            Try.catchAll(() -> bean.reload());
        }

        //engine vars
        Map<String, Object> vars = new HashMap<>();
        // Built into a new map and swapped in only at the end, so the old map stays in use until
        // the new one is complete.
        for(JsVariableProvider vp : variableProviders) {
            Try.catchAll(() -> vp.initEngineVariables(this, vars));
        }
        engineVars = vars;
    }

    public ScriptObjectMirror getObjectConstructor() {
        return objectConstructor;
    }

    public JsModule getMainModule() {
        return main;
    }

    public Log getLog() {
        return log;
    }

    public ScriptEngine getScriptEngine(){
        return engine;
    }

    public Resource getRootDirectory() {
        return cfg.getAppDirectory();
    }

    /**
     * Produces the module filename. With an app directory '/app', the resource '/app/api/a.js'
     * becomes 'api/a.js'; without one, the classpath is used, and failing that the file path.
     */
    public String getFilePath(Resource resource) {
        if(cfg.hasAppDirectory()) {
            String filepath = resource.getFilepath();
            return Strings.removeStart(filepath, cfg.getAppDirectory().getFilepath() + "/");
        }else if(resource.hasClasspath()){
            return resource.getClasspath();
        }else{
            return resource.getFilepath();
        }
    }

    /**
     * Checks only engine and global variables; context and per-evaluation variables are not
     * consulted.
     */
    public boolean isVariable(String name) {
        return engineVars.containsKey(name) || globalVars.containsKey(name);
    }

    public JsModule createModule(String url, String script) throws ScriptException {
        return new JsModule(this, url, script);
    }

    public JsModule createModule(Resource resource) throws ScriptException {
        return new JsModule(this, resource);
    }

    public JsModule createModule(Resource resource, String script) throws ScriptException {
        return new JsModule(this, resource, script);
    }

    /**
     * Compile the script
     */
    public CompiledScript compile(String s) throws ScriptException {
        return engine.compile(s);
    }

    /**
     * Rethrows syntax errors unchecked, for callers that cannot declare ScriptException.
     */
    public CompiledScript compileUnchecked(String s) {
        try {
            return engine.compile(s);
        } catch (ScriptException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Evaluated in the plain engine, so the returned type object belongs to that engine's global
     * rather than the module engine's.
     */
    public Object evalJavaType(Class<?> c) throws ScriptException {
        return javaEngine.eval("Java.type('" + c.getName() + "')");
    }

    /**
     * Evaluates the string.
     *
     * @param s The string to evaluate.
     *
     * @return The result of the script or expression.
     *
     * @throws javax.script.ScriptException when the script fails to compile or evaluate.
     */
    public Object eval(String s) throws ScriptException {
        return eval(s, Collections.EMPTY_MAP);
    }

    public Object eval(String s, Map<String, Object> vars) throws ScriptException {
        // Builds a throwaway module named after a short prefix of the source, so the script is
        // compiled anew on every call.
        return new JsModule(this, "<script: " + Strings.abbreviate(s, 20) + ">", s).eval(vars);
    }

    /**
     * Include the specified module from main module, compatible with CommonJS.
     */
    public Object require(String module) throws Exception {
        return require(module, main);
    }

    /**
     * Include the specified module from main module, compatible with CommonJS.
     */
    public Object tryRequire(String module) throws Exception {
        return tryRequire(module, main);
    }

    /**
     * Include the specified module, compatible with CommonJS.
     *
     * @param module the module name or script file path.
     * @param from the module to require from.
     *
     * @return The module.exports
     */
    protected Object require(String module, JsModule from) throws Exception {
        // Raw exports pass through wrap, so plain Java objects reach the caller as JavaObject.
        return wrap(requireRaw(module, from));
    }

    /**
     * Try include the specified module, compatible with CommonJS.
     *
     * @param module the module name or script file path.
     * @param from the module to require from.
     *
     * @return The module.exports
     */
    protected Object tryRequire(String module, JsModule from) throws Exception {
        // Returns null instead of throwing when nothing resolves; an invalid prefix or an empty
        // name still throws.
        Object exports = requireRaw(module, from, false);
        if(null == exports) {
            return null;
        }
        return wrap(exports);
    }

    protected Object requireRaw(String module, JsModule from) throws Exception {
        return requireRaw(module, from, true);
    }

    /**
     * With throwNotFound false, a name that matches nothing yields null; a prefixed name always
     * goes to its provider and never falls back to the later steps.
     */
    protected Object requireRaw(String module, JsModule from, boolean throwNotFound) throws Exception {
        //module
        int index = module.indexOf(':');
        // Uses index > 0, so a leading ':' does not count as a prefix and the name falls through
        // to the other lookups.
        if(index > 0) {
            String prefix = module.substring(0,index);
            String name   = module.substring(index + 1);

            JsModuleProvider provider = moduleProviders.get(prefix);
            if(null == provider) {
                // throwScriptException always throws, so a null provider is never used below.
                from.throwScriptException("Invalid module prefix '" + prefix + "', should be [" +
                        Strings.join(moduleProviders.keySet(), ',') + "]");
            }
            if(Strings.isEmpty(name)) {
                from.throwScriptException("Invalid module '" + module + "'");
            }

            return provider.require(from, prefix, name);
        }

        // Providers are tried in the injected map's iteration order; the first non-null exports
        // wins.
        for(JsModuleProvider p : moduleProviders.values()) {
            Object exports = p.tryRequire(from, module);
            if(null != exports) {
                return exports;
            }
        }

        //script
        Set<String> possiblePaths = new LinkedHashSet<>();
        // possiblePaths collects each resolver's candidate paths for the not-found message.
        CachedModule cm = requireModuleByResource(from, module, possiblePaths);
        if(null == cm) {
            //try native bean
            Object bean = beanModuleProvider.tryRequireBean(from, module);
            if(null != bean) {
                return bean;
            }

            if(throwNotFound) {
                String paths = Strings.join(possiblePaths, ',');
                from.throwScriptException("module '" + module + "' not exists at [" + paths + "]");
            }

            return null;
        }

        // A module is evaluated once; later requires reuse its exports.
        if(cm.cached) {
            return cm.module.getExports();
        }

        // Marked cached only after require returns, so a failed evaluation is retried on the next
        // require.
        Object exports = cm.module.require();
        cm.setCached(true);
        return exports;
    }

    /**
     * On a miss by requiring file and path, asks the resolvers, reuses any module already loaded
     * from the same resource URL, or else creates one. Creating a module reads the resource but
     * does not evaluate it.
     */
    protected CachedModule requireModuleByResource(JsModule from, String path, Set<String> possiblePaths) throws Exception {
        String key = from.getFilename() + "#" + path;

        CachedModule module = relativeModules.get(key);
        if(null == module) {
            log.info("Require module resource '{}' from '{}'", path, from.getFilename());

            Resource resource = null;
            for(JsResourceResolver resolver : resourceResolvers) {
                resource = resolver.resolveModuleResource(possiblePaths, from, path);
                if(null != resource) {
                    // A resolver returning a resource that does not exist counts as no match, and
                    // the next resolver is tried.
                    if(resource.exists()){
                        break;
                    }else{
                        resource = null;
                    }
                }
            }

            if(null == resource) {
                return null;
            }

            module = absoluteModules.get(resource.getURLString());
            if(null == module) {
                module = new CachedModule(createModule(resource));

                relativeModules.put(key, module);
                absoluteModules.put(resource.getURLString(), module);
            }
        }
        return module;
    }

    /**
     * Later puts override earlier ones in this order: global, engine, thread context, provider
     * script variables, then vars. A name present in both engineVars and vars therefore resolves
     * to the vars value. Each of the first three groups is also bound whole as $global, $engine
     * and $context.
     */
    protected Bindings initEvalBindings(Map<String, Object> vars) throws ScriptException {
        Bindings bindings = engine.createBindings();

        bindings.put("$global", globalVars);
        bindings.putAll(globalVars);

        bindings.put("$engine", engineVars);
        bindings.putAll(engineVars);

        Map<String, Object> context = contextVariables.get();
        if(null != context) {
            bindings.put("$context", context);
            bindings.putAll(context);
        }

        for(JsVariableProvider vp : variableProviders) {
            vp.initScriptVariables(this, bindings);
        }

        if(null != vars) {
            bindings.putAll(vars);
        }
        return bindings;
    }

    /**
     * Handles per-module cache hits: a JavaObject around a Requirable gets a fresh require()
     * result on each hit, keeping the same wrapper class; anything else is returned as it was
     * cached.
     */
    protected Object requireCached(Object cached) {
        if(cached instanceof JavaObject) {
            JavaObject jo = (JavaObject)cached;
            Object wrapped =jo.getObject();
            if(wrapped instanceof Requirable) {
                Object required = ((Requirable) wrapped).require();
                return new JavaObject(required, jo.getWrapperClass());
            }
        }
        return cached;
    }

    /**
     * Unwraps a Requirable first, then decides by runtime class whether to wrap the result in
     * JavaObject. Maps, JavaObjects, simple value types and classes in the jdk. and java. packages
     * pass through unchanged.
     */
    public Object wrap(Object o) {
        if(null == o) {
            return null;
        }

        if(o instanceof Requirable) {
            o = ((Requirable) o).require();
        }

        // Keyed by the class of the unwrapped object, so a Requirable's result decides, not the
        // Requirable itself.
        Object cached = moduleClasses.get(o.getClass());
        if(null != cached) {
            if(cached == NOT_FOUND) {
                return o;
            }else{
                return new JavaObject(o, (JavaClass)cached);
            }
        }

        Class<?> cls = o.getClass();
        if(o instanceof Map) {
            moduleClasses.put(cls, NOT_FOUND);
            return o;
        }

        if(o instanceof JavaObject) {
            moduleClasses.put(cls, NOT_FOUND);
            return o;
        }

        if(Classes.isSimpleValueType(o.getClass())) {
            moduleClasses.put(cls, NOT_FOUND);
            return o;
        }

        if(o.getClass().getName().startsWith("jdk.")) {
            moduleClasses.put(cls, NOT_FOUND);
            return o;
        }

        if(o.getClass().getName().startsWith("java.")) {
            moduleClasses.put(cls, NOT_FOUND);
            return o;
        }

        JavaClass jc = new JavaClass(cls);

        moduleClasses.put(cls, jc);

        return new JavaObject(o);
    }

    /**
     * Pairs a module with whether its exports are ready. The same instance sits in both cache
     * maps, so a flag set through one key is seen through the other.
     */
    protected static final class CachedModule {
        protected final JsModule module;
        /**
         * Set after the first successful require.
         */
        protected boolean cached;

        public CachedModule(JsModule module) {
            this.module = module;
        }

        public boolean isCached() {
            return cached;
        }

        public void setCached(boolean cached) {
            this.cached = cached;
        }
    }

}
