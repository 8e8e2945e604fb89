/*
 * Tries each jar modules directory from cfg in order and returns the first candidate that exists,
 * or null; candidates from every directory tried are added to possiblePaths.
 */
package jmms.engine.js.module;

import java.io.IOException;
import java.util.Set;

import javax.script.ScriptException;

import jmms.engine.js.JsModule;

import leap.lang.resource.Resource;

public class JarResourceResolver extends AbstractResourceResolver {

    @Override
    public Resource resolveModuleResource(Set<String> possiblePaths, JsModule from, String path) throws ScriptException, IOException {

        for(Resource jarModulesDirectory : cfg.getJarModulesDirectories()) {
            Resource file = resolveRelative(jarModulesDirectory, path, possiblePaths);
            if(null != file && file.exists()) {
                return file;
            }
        }

        return null;
    }
}
