/*
 * Resolves module paths that start with "./" or "../" against the resource of the module that
 * requires them. Any other path gets null, which leaves it to another resolver.
 */
package jmms.engine.js.module;

import java.io.IOException;
import java.util.Set;

import javax.script.ScriptException;

import jmms.engine.js.JsModule;

import leap.lang.resource.Resource;

public class RelativeResourceResolver extends AbstractResourceResolver {

    @Override
    public Resource resolveModuleResource(Set<String> possiblePaths, JsModule from, String path) throws ScriptException, IOException {
        if(isRelativeModulePath(path)) {
            if(!from.isSupportsRelativePath() || null == from.getResource()) {
                // Raised when the requiring module does not allow relative paths or has no
                // resource to resolve against.
                from.throwScriptException("relative path '" + path + "' not supported here!");
            }

            return resolveRelative(from.getResource(), path, possiblePaths);
        }
        return null;
    }

    private static boolean isRelativeModulePath(String module) {
        // For example "./util" and "../lib/x" match, while "util" or "/abs" do not.
        return module.startsWith("../") || module.startsWith("./");
    }
}
