/*
 * Providers serve modules by prefix through require; tryRequire lets a provider claim an
 * unprefixed name, or return null to decline.
 */
package jmms.engine.js;

import javax.script.ScriptException;

/**
 * Prefix module provider.
 */
public interface JsModuleProvider {

    default void reload(){
    }

    default Object tryRequire(JsModule from, String module) throws ScriptException {
        return null;
    }

    Object require(JsModule from, String prefix, String name) throws ScriptException;

}
