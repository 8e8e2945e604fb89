package jmms.core;

import leap.lang.Strings;
import leap.lang.net.Urls;
import leap.lang.resource.Resource;

/**
 * A meta file together with its path relative to the root it was found under.
 */
public interface MetaResource extends Resource {

    /**
     * The path under the root it was found, e.g. "entities/user.json", given by the classpath root
     * "META-INF/jmms" for "META-INF/jmms/entities/user.json".
     */
    static String pathByClass(String root, Resource r) {
        String prefix = root + "/";
        String cp = r.getClasspath();
        // A classpath resource: strip a leading slash, then the root prefix.
        if(null != cp) {
            return Strings.removeStart(Strings.removeStart(cp, "/"), prefix);
        }
        // Otherwise take what follows the last "/root/" in the decoded url, e.g.
        // ".../a.jar!/META-INF/jmms/entities/user.json" gives "entities/user.json". Without a
        // match the whole url is returned.
        String url = Urls.decode(r.getURLString());
        int index = url.lastIndexOf("/" + prefix);
        return index >= 0 ? url.substring(index + prefix.length() + 1) : url;
    }

    /**
     * The path under the root directory: "file:/p/app/operations/get.js" under "file:/p/app/"
     * gives "operations/get.js".
     */
    static String pathByUrl(Resource root, Resource r) {
        // Forces exactly one trailing slash, so a root url with or without one gives the same
        // path.
        String rootUrl = Strings.removeEnd(root.getURLString(), "/") + "/";
        // A trailing slash, as on a directory, is dropped from the result.
        return Strings.removeEnd(Urls.decode(Strings.removeStart(r.getURLString(), rootUrl)), "/");
    }

    /**
     * The underlying resource.
     */
    Resource getReal();

    /**
     * The path relative to the root, never null.
     */
    @Override
    String getPath();

}
