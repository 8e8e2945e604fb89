/*
 * Registers a few Java collection classes as script globals whose names carry the "Java" prefix.
 * Each type object comes from the engine's evalJavaType.
 */
package jmms.engine.js.variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptException;

import jmms.engine.js.JsEngine;
import jmms.engine.js.JsVariableProvider;

public class JavaVariableProvider implements JsVariableProvider {

    public static final String PREFIX = "Java";

    @Override
    public void initGlobalVariables(JsEngine engine, Map<String, Object> vars) throws ScriptException {
        addType(engine, vars, ArrayList.class);
        // ArrayList is registered twice, as JavaArrayList and as the shorter alias JavaList, and
        // each key holds a separately evaluated type object.
        addType(engine, vars, ArrayList.class, "List");

        addType(engine, vars, LinkedHashMap.class);
        // In the same way LinkedHashMap becomes both JavaLinkedHashMap and JavaMap, so JavaMap
        // keeps insertion order while JavaHashMap does not.
        addType(engine, vars, LinkedHashMap.class, "Map");
        addType(engine, vars, HashMap.class);
    }

    void addType(JsEngine engine, Map<String, Object> vars, Class<?> type) throws ScriptException {
        // The name comes from the simple class name, so HashMap.class gives JavaHashMap. A later
        // put with the same key replaces the earlier one.
        vars.put(PREFIX + type.getSimpleName(), engine.evalJavaType(type));
    }

    void addType(JsEngine engine, Map<String, Object> vars, Class<?> type, String name) throws ScriptException {
        vars.put(PREFIX + name, engine.evalJavaType(type));
    }

}
