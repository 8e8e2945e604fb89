/*
 * Contract for mapping a required module path to a Resource while recording candidate locations in
 * possiblePaths; reload does nothing unless overridden.
 */
package jmms.engine.js;

import java.io.IOException;
import java.util.Set;

import javax.script.ScriptException;

import leap.lang.resource.Resource;

public interface JsResourceResolver {

    default void reload() {
    }

    Resource resolveModuleResource(Set<String> possiblePaths, JsModule from, String path) throws ScriptException, IOException;
}
