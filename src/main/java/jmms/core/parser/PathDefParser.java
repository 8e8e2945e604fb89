package jmms.core.parser;

import jmms.core.MetaResource;

import leap.lang.Strings;
import leap.lang.http.HTTP;
import leap.lang.net.Urls;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;

/**
 * Gives the name, method and path of an operation or sql file from its place under its
 * directory. Directories become path segments and so does the file name without its extension
 * and name order. Under "operations" a file named like an http method (get, post, put, patch,
 * delete) sets the method instead: "operations/users/{id}/get.js" is GET "/users/{id}", named
 * "getUsersId", while "operations/orders/stats.sql" is "/orders/stats", named "stats", with no
 * method.
 */
public final class PathDefParser {

    private static final String OPERATIONS = "operations";

    /**
     * Only these names set a method. "head.js", for example, is an ordinary name.
     */
    private static final HTTP.Method[] METHODS = new HTTP.Method[]{HTTP.Method.GET, HTTP.Method.POST, HTTP.Method.PUT,
                                                                   HTTP.Method.PATCH, HTTP.Method.DELETE};

    public static class PathDef {
        public String      name;
        public HTTP.Method method;
        public String      path;
    }

    /**
     * Parses the file's path under the directory, e.g. "sqls".
     */
    public static PathDef parse(MetaResource mr, String dirName) {
        return parse(relative(mr, dirName), OPERATIONS.equals(dirName));
    }

    /**
     * Parses the part of the file's url after the prefix, e.g. "/app/operations/".
     */
    public static PathDef parse(String prefix, Resource r) {
        // File names count as methods only when the prefix ends with "/operations/".
        return parse(relative(prefix, r), prefix.endsWith("/" + OPERATIONS + "/"));
    }

    /**
     * The path of the file's directory under the given one: "/users" for
     * "operations/users/@tags.json", "/" at the top.
     */
    public static String getDirPath(MetaResource mr, String dirName) {
        return dirPath(relative(mr, dirName));
    }

    /**
     * The same as {@link #getDirPath(MetaResource, String)}, with the directory given as a url
     * prefix.
     */
    public static String path(String prefix, Resource r) {
        return dirPath(relative(prefix, r));
    }

    /**
     * Removes the name order, leading digits and a '.' or '_', that sorts files without being
     * part of their names: "01.user.json" and "1_user.json" give "user.json". A name that would
     * be left without an extension, such as "01.json", is kept.
     */
    public static String removeNameOrder(String filename) {
        int i = 0;
        // The leading digits must be followed by '.' or '_': "2fa.json" has 'f' after its digits
        // and is kept.
        while(i < filename.length() && Character.isDigit(filename.charAt(i))) {
            i++;
        }
        if(i > 0 && i < filename.length() && (filename.charAt(i) == '.' || filename.charAt(i) == '_')) {
            String rest = filename.substring(i + 1);
            // The rest must still hold a '.' after its first character. "01.json" leaves "json",
            // which has none, so the name is kept.
            if(rest.indexOf('.') > 0) {
                return rest;
            }
        }
        return filename;
    }

    private static PathDef parse(String relativePath, boolean methodByName) {
        int index = relativePath.lastIndexOf('/');

        String dir  = index < 0 ? "" : relativePath.substring(0, index);
        // With no '/', the index -1 makes the substring the whole path.
        String base = Paths.getFileNameWithoutExtension(removeNameOrder(relativePath.substring(index + 1)));

        PathDef pd = new PathDef();
        pd.method = methodByName ? methodOf(base) : null;

        if(null == pd.method) {
            pd.name = base;
            // "orders/stats.sql" gives name "stats" and path "/orders/stats".
            pd.path = dir.isEmpty() ? "/" + base : "/" + dir + "/" + base;
        }else{
            // The name is the method followed by each segment without braces, with its first
            // letter in upper case: "users/{id}/get.js" gives "get" + "Users" + "Id". The path
            // keeps the braces.
            StringBuilder name = new StringBuilder(pd.method.name().toLowerCase());
            for(String segment : Strings.split(dir, '/')) {
                name.append(Strings.upperFirst(Strings.remove(Strings.remove(segment, '{'), '}')));
            }
            pd.name = name.toString();
            // A method file at the top gives path "/".
            pd.path = "/" + dir;
        }

        return pd;
    }

    private static HTTP.Method methodOf(String name) {
        for(HTTP.Method m : METHODS) {
            if(m.name().equalsIgnoreCase(name)) {
                return m;
            }
        }
        return null;
    }

    private static String dirPath(String relativePath) {
        int index = relativePath.lastIndexOf('/');
        // "users/@tags.json" gives "/users". A file with no '/' gives "/".
        return index < 0 ? "/" : "/" + relativePath.substring(0, index);
    }

    private static String relative(MetaResource mr, String dirName) {
        // A path that does not start with the directory is kept unchanged.
        return Strings.removeStart(mr.getPath(), dirName + "/");
    }

    private static String relative(String prefix, Resource r) {
        // The url is decoded first, so an encoded "{id}" becomes "{id}" again and is matched as
        // such. The first occurrence of the prefix is used.
        String url = Urls.decode(r.getURLString());
        int index = url.indexOf(prefix);
        if(index < 0) {
            throw new IllegalStateException("The resource '" + url + "' is not under '" + prefix + "'");
        }
        return url.substring(index + prefix.length());
    }

    private PathDefParser() {

    }
}
