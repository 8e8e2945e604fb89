/*
 * A named tag carrying a set of paths.
 */
package jmms.core.model;

import java.util.LinkedHashSet;
import java.util.Set;

public class MetaTag extends MetaObjNamed {

    protected Set<String> paths;

    /**
     * Operation paths (folders) the tag applies to.
     */
    public Set<String> getPaths() {
        return paths;
    }

    public void setPaths(Set<String> paths) {
        this.paths = paths;
    }

    public void addPath(String path) {
        // Creates an insertion-ordered set on the first add. Adding a path that is already present
        // keeps only one copy.
        if(null == paths) {
            paths = new LinkedHashSet<>();
        }
        paths.add(path);
    }
}
