/*
 * Shared lookup logic for module resolvers. A module path is tried relative to a base resource,
 * first as a file, then with a .js or .json extension, then as a directory. Each candidate URL
 * built along the way is recorded. postCreate caches the app directory URL as a prefix, which
 * createRelative shortens to '~' in recorded paths, so resolution depends on postCreate having
 * run.
 */
package jmms.engine.js.module;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

import jmms.engine.Config;
import jmms.engine.js.JsResourceResolver;

import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.core.ioc.PostCreateBean;
import leap.lang.Strings;
import leap.lang.json.JSON;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;

public abstract class AbstractResourceResolver implements JsResourceResolver, PostCreateBean {

    @Inject
    protected Config cfg;
    protected String urlPrefix;

    public final void postCreate(BeanFactory factory) throws Throwable {
        // Without an app directory the prefix is empty, and recorded paths keep their full URL.
        urlPrefix = Config.hasAppDirectory() ? Config.getAppDirectory().getURLString() : "";
    }

    /**
     * A name ending in .js or .json is tried as is. Any other name tries name.js, then name.json,
     * then the directory name/, where the package.json 'main' entry wins, else index.js, else
     * index.json. The result may be a resource that does not exist, so callers check exists(). A
     * missing base gives null.
     */
    protected Resource resolveRelative(Resource current, String module, Set<String> possiblePaths) throws IOException {
        if(!current.exists()) {
            return null;
        }

        Resource file;

        if(isJsOrJson(module)){
            file = createRelative(current, module, possiblePaths);
        }else{

            file = createRelative(current, module + ".js", possiblePaths);
            if(null == file || !file.exists()) {

                file = createRelative(current, module + ".json", possiblePaths);
                if (null == file || !file.exists()) {

                    Resource dir = current.createRelative(module + "/");
                    if (null != dir && dir.exists()) {

                        Resource pkg = dir.createRelative("./package.json");
                        if(null != pkg && pkg.exists()) {
                            // 'main' is read as a string from the decoded JSON; an empty or absent
                            // value falls through to the index files.
                            String main = (String) JSON.decodeMap(pkg.getContent()).get("main");
                            if(!Strings.isEmpty(main)) {
                                return createRelative(dir, main, possiblePaths);
                            }
                        }

                        file = createRelative(dir, "./index.js", possiblePaths);
                        if (null == file || !file.exists()) {
                            file = createRelative(dir,"./index.json", possiblePaths);
                        }
                    }
                }
            }
        }
        return file;
    }

    protected Resource createRelative(Resource current, String path, Set<String> paths) throws IOException {
        if(!current.exists()) {
            return null;
        }

        Resource r;
        try {
            r = current.createRelative(path);
        }catch(FileNotFoundException e){
            return null;
        }
        if(null != paths){
            // The recorded URL is the base's directory URL plus the path as written; with a prefix
            // of 'file:/app', 'file:/app/modules/x.js' is stored as '~/modules/x.js'. A
            // FileNotFoundException above returns before anything is recorded.
            String url = Paths.getDirPath(current.getURLString()) + path;
            if(!urlPrefix.isEmpty() && url.startsWith(urlPrefix)){
                url = "~" + url.substring(urlPrefix.length());
            }
            paths.add(url);
        }
        return r;
    }

    protected boolean isJsOrJson(String module) {
        return module.endsWith(".js") || module.endsWith(".json");
    }
}
