/*
 * Resolves a module path only against the configured node modules directory, using the shared
 * file, extension, package.json and index lookup.
 */
package jmms.engine.js.module;

import java.io.IOException;
import java.util.Set;

import javax.script.ScriptException;

import jmms.engine.js.JsModule;

import leap.lang.resource.Resource;

public class NodeResourceResolver extends AbstractResourceResolver {

    @Override
    public Resource resolveModuleResource(Set<String> possiblePaths, JsModule from, String path) throws ScriptException, IOException {
        return resolveRelative(cfg.getNodeModulesDirectory(), path, possiblePaths);
    }
}
