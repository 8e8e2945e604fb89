/*
 * Looks up a module by name through the injected JsEngine, unwraps a JavaObject result to the Java
 * object it holds, and rethrows any failure as a RuntimeException that names the module.
 */
package jmms.engine.js;

import jmms.core.Modules;
import jmms.engine.js.wrapper.JavaObject;

import leap.core.annotation.Inject;

public class JsModules implements Modules {

    @Inject
    private JsEngine engine;

    public <T> T require(String name) {
        try {
            Object o = engine.require(name);
            if (o instanceof JavaObject) {
                o = ((JavaObject)o).getObject();
            }
            return (T)o;
        } catch (Exception e) {
            throw new RuntimeException("Error required module '" + name + "'," + e.getMessage(), e);
        }
    }
}
