/*
 * A ScriptContext whose attributes live in a per-thread stack of Bindings, so nested evaluations
 * on one thread each see their own variables. enter creates the thread's context on first use,
 * copying the engine context's reader and writers, and pushes new Bindings filled from the given
 * vars. exit pops them and clears the thread-local once the stack is empty, so every enter must be
 * paired with one exit on the same thread. Attribute methods ignore the scope argument and act
 * only on the top Bindings.
 */
package jmms.engine.js;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;

class JsContext implements ScriptContext {

    private static final Log log = LogFactory.get(JsContext.class);

    private static final ThreadLocal<JsContext> current = new ThreadLocal<>();

    static JsContext enter(ScriptEngine engine, Map vars) {
        JsContext context = current.get();

        if(null == context) {
            current.set(context = new JsContext(engine));
        }

        // Fresh Bindings on each call keep variables set during an inner evaluation out of the
        // outer level once it exits.
        Bindings bindings = engine.createBindings();
        bindings.putAll(vars);

        context.stack.push(bindings);

        return context;
    }

    /**
     * After the last level is popped the thread-local is removed, so the next enter on this thread
     * builds a new context with the engine's current reader and writers.
     */
    static void exit(JsContext context) {
        context.stack.pop();

        if(context.stack.isEmpty()) {
            current.remove();
        }
    }

    private final Reader          reader;
    private final Writer          writer;
    private final Writer          errorWriter;

    private final Stack<Bindings> stack = new Stack<Bindings>();

    /**
     * Shared by all instances and read-only; although GLOBAL_SCOPE is listed, getBindings accepts
     * only ENGINE_SCOPE.
     */
    private static List<Integer>  scopes;

    static {
        scopes = new ArrayList<>(2);
        scopes.add(ScriptContext.ENGINE_SCOPE);
        scopes.add(ScriptContext.GLOBAL_SCOPE);
        scopes = Collections.unmodifiableList(scopes);
    }

    private JsContext(ScriptEngine engine) {
        ScriptContext sc = engine.getContext();

        this.reader = sc.getReader();
        this.writer = sc.getWriter();
        this.errorWriter = sc.getErrorWriter();
    }

    private Bindings bindings() {
        // Stack.peek throws EmptyStackException when nothing has been pushed, so attribute access
        // is valid only between enter and exit.
        Bindings bindings = stack.peek();

        if(null == bindings) {
            throw new IllegalStateException("Can't get bindings from stack");
        }

        return bindings;
    }

    @Override
    public Object getAttribute(String name, int scope) {
        return getAttribute(name);
    }

    @Override
    public Object getAttribute(String name) {
        return bindings().get(name);
    }

    @Override
    public void setAttribute(String name, Object value, int scope) {
        bindings().put(name, value);
    }

    @Override
    public Object removeAttribute(String name, int scope) {
        return bindings().remove(name);
    }

    @Override
    public void setBindings(Bindings bindings, int scope) {
        // Bindings come only from enter, which keeps the stack in step with exit.
        throw new IllegalStateException("Unsupported setBindings");
    }

    @Override
    public Bindings getBindings(int scope) {
        if(scope != ScriptContext.ENGINE_SCOPE) {
            throw new IllegalStateException("Unsupported getBindings scope " + scope);
        }
        return bindings();
    }

    @Override
    public int getAttributesScope(String name) {
        if(bindings().containsKey(name)){
            return ScriptContext.ENGINE_SCOPE;
        }else{
            // -1 follows the ScriptContext convention for a name found in no scope.
            return -1;
        }
    }

    @Override
    public List<Integer> getScopes() {
        return scopes;
    }

    @Override
    public Writer getWriter() {
        return writer;
    }

    @Override
    public void setWriter(Writer writer) {
        // The setters only log; the reader and writers captured at construction stay in use.
        log.info("set writer {}", writer);
    }

    @Override
    public Writer getErrorWriter() {
        return errorWriter;
    }

    @Override
    public void setErrorWriter(Writer writer) {
        log.info("set error writer {}", writer);
    }

    @Override
    public Reader getReader() {
        return reader;
    }

    @Override
    public void setReader(Reader reader) {
        log.info("set reader {}", reader);
    }
}
