/*
 * Resolves a module against the modules-directory resources from cfg, trying them in reverse order
 * so a later entry takes precedence over an earlier one. It returns the first candidate that
 * exists, or null.
 */
package jmms.engine.js.module;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.script.ScriptException;

import jmms.engine.js.JsModule;

import leap.lang.resource.Resource;

public class AppResourceResolver extends AbstractResourceResolver {

    @Override
    public Resource resolveModuleResource(Set<String> possiblePaths, JsModule from, String path) throws ScriptException, IOException {
        List<Resource> dirs = Arrays.asList( cfg.getAppResource(cfg.getModulesName() + "/") );

        Collections.reverse(dirs);

        for(Resource dir : dirs) {
            Resource resource = resolveRelative(dir, path, possiblePaths);
            if(null != resource && resource.exists()){
                return resource;
            }
        }
        return null;
    }
}
