/*
 * Locates the application directory and answers resource lookups that layer classpath folders
 * beneath it. A static initializer resolves the app directory once per class load: from a system
 * property or environment variable, or else by searching near the working directory and on the
 * classpath. The instance holds configurable flags and, at init, the node_modules and jar module
 * directories. Lookups scan META-INF/jmms, META-INF/meta-app, META-INF/app and app on the
 * classpath, then the app directory itself, in that order, so callers that take the last match get
 * the highest layer. The constructor records the newest instance for the static get.
 */
package jmms.engine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import jmms.core.MetaConfig;
import jmms.core.MetaResource;
import jmms.core.MetaSource;
import jmms.core.SimpleMetaResource;

import leap.core.AppConfig;
import leap.core.AppConfigException;
import leap.core.AppContext;
import leap.core.annotation.ConfigProperty;
import leap.core.annotation.Configurable;
import leap.core.annotation.Inject;
import leap.core.config.ConfigUtils;
import leap.lang.Arrays2;
import leap.lang.Collections2;
import leap.lang.Exceptions;
import leap.lang.Strings;
import leap.lang.annotation.Init;
import leap.lang.convert.Converts;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.net.Urls;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;
import leap.lang.resource.ResourceSet;
import leap.lang.resource.Resources;

@Configurable(prefix = "jmms")
public class Config implements MetaSource {

    private static final Log log = LogFactory.get(Config.class);

    /**
     * Names tried as the app directory, both relative to the project or working directory and on
     * the classpath.
     */
    private static final String[] CANDIDATE_DIRS = {"app"};
    /**
     * Checked first as system properties, then as environment variables.
     */
    public static final String[] APP_DIR_PROPS   = {"jmms.app.dir", "jmms_app_dir"};

    private static Resource appDirectory;
    private static String   appDirectoryUrl;
    private static Resource[] metaAppDirectories;

    private static Config INST;

    public static boolean hasAppDirectory() {
        return null != appDirectory && appDirectory.exists();
    }

    public static Resource getAppDirectory() {
        return appDirectory;
    }

    public static boolean hasMetaAppDirectories() {
        return null != metaAppDirectories && metaAppDirectories.length > 0;
    }

    public static Resource[] getMetaAppDirectories() {
        return metaAppDirectories;
    }

    public static boolean isMetaInf(Resource resource) {
        return null != resource.getClasspath() && resource.getClasspath().contains("META-INF/");
    }

    public static Config get() {
        return INST;
    }

    static {
        // An explicitly configured directory wins; if it is missing or is not a directory,
        // resolution throws instead of falling back to the search.
        appDirectory = initAppDirectoryByConfig();

        if(null == appDirectory) {
            try {
                appDirectory = findAppDirectoryByDefault();
            } catch (IOException e) {
                throw Exceptions.wrap(e);
            }
        }
        // Cached so that path can strip the app directory prefix from resource URLs.
        appDirectoryUrl = null == appDirectory ? null : appDirectory.getURLString();
        // The META-INF/meta-app folders of every classpath entry come before all META-INF/app
        // folders.
        metaAppDirectories = Arrays2.concat(
                Resources.scan("classpath*:META-INF/meta-app/").toResourceArray(),
                Resources.scan("classpath*:META-INF/app/").toResourceArray());
    }

    /**
     * Creates a new {@link Config}.
     */
    public Config(){
        // get returns the last constructed instance, or null before any has been constructed.
        INST = this;
    }

    @Inject
    private AppContext context;

    @Inject
    private AppConfig  config;

    private boolean    initDatabaseFirst        = false;
    private boolean    configureSecurity        = true;
    private boolean    autoStart                = true;
    private boolean    dev                      = false;
    private boolean    handleNonApiError        = true;
    private boolean    defaultCreateSchema      = true;
    private boolean    metaQueryEnabled         = true;
    private boolean    authenticateAny          = false;
    private boolean    allowCookieCtrlParams    = false;

    private Resource   nodeModulesDirectory;
    private Resource[] jarModulesDirectories;

    @Init
    private void init() {
        try {
            // Without an app directory, both module directory fields stay null.
            if(null == appDirectory) {
                log.info("App directory not found, will not start it");
                return;
            }else{
                log.info("App directory : {}", appDirectory.getURLString());
            }

            this.nodeModulesDirectory = appDirectory.createRelative("./node_modules/");

            List<Resource> jarModules = new ArrayList<>();
            // Order is kept: the app folders, then jmms, then jmms/core, each with modules before
            // node_modules; only folders that exist are added.
            resolveJarDirectory("classpath*:META-INF/app/modules/", jarModules);
            resolveJarDirectory("classpath*:META-INF/app/node_modules/", jarModules);

            resolveJarDirectory("classpath*:META-INF/jmms/modules/", jarModules);
            resolveJarDirectory("classpath*:META-INF/jmms/node_modules/", jarModules);

            resolveJarDirectory("classpath*:META-INF/jmms/core/modules/", jarModules);
            resolveJarDirectory("classpath*:META-INF/jmms/core/node_modules/", jarModules);
            this.jarModulesDirectories = jarModules.toArray(new Resource[0]);
        }catch(Exception e){
            throw Exceptions.uncheck(e);
        }
    }

    void onConfigLoaded() {
        // Every property under the jmms.meta prefix is bound onto a MetaConfig; when there are
        // none, the current MetaConfig is left unchanged.
        Map<String, Object> meta = ConfigUtils.extractMap(config, "jmms.meta");
        if(null != meta && !meta.isEmpty()) {
            MetaConfig.set(Converts.convert(meta, MetaConfig.class));
        }
    }

    @ConfigProperty
    public boolean isInitDatabaseFirst() {
        return initDatabaseFirst;
    }

    @ConfigProperty
    public boolean isConfigureSecurity() {
        return configureSecurity;
    }

    @ConfigProperty
    public boolean isAutoStart() {
        return autoStart;
    }

    @ConfigProperty
    public boolean isHandleNonApiError() {
        return handleNonApiError;
    }

    @ConfigProperty
    public boolean isDev() {
        return dev;
    }

    @ConfigProperty
    public boolean isDefaultCreateSchema() {
        return defaultCreateSchema;
    }

    @ConfigProperty
    public boolean isMetaQueryEnabled() {
        return metaQueryEnabled;
    }

    @ConfigProperty
    public boolean isAuthenticateAny() {
        return authenticateAny;
    }

    @ConfigProperty
    public boolean isAllowCookieCtrlParams() {
        return allowCookieCtrlParams;
    }

    public String getMigrationName() {
        return "migration";
    }

    public String getModulesName() {
        return "modules";
    }

    public Resource getNodeModulesDirectory() {
        return nodeModulesDirectory;
    }

    public Resource[] getJarModulesDirectories() {
        return jarModulesDirectories;
    }

    /**
     * Tries the app directory first, then the first match under META-INF/app on the classpath,
     * with a leading ./ removed. When neither exists, the result is the non-existing app-directory
     * resource, or null when there is no app directory.
     */
    public Resource getAppResource(String path) {
        try {
            Resource r = hasAppDirectory() ? getAppDirectory().createRelative(path) : null;
            if(null == r || !r.exists()) {
                ResourceSet rs = Resources.scan("classpath*:META-INF/app/" + Strings.removeStart(path, "./"));
                if(!rs.isEmpty()) {
                    r = rs.get(0);
                }
            }
            return r;
        } catch (IOException e) {
            throw Exceptions.uncheck(e);
        }
    }

    /**
     * The last resource has the highest priority: e.g. a file found both in META-INF/jmms and in
     * the app directory resolves to the app directory copy. Returns null when nothing matches.
     */
    public MetaResource getPrioResource(String path) {
        MetaResource[] resources = getResources(path);
        return resources.length > 0 ? resources[resources.length - 1] : null;
    }

    public MetaResource[] getDirs(String name) {
        // The trailing slash makes the scan match the folder itself, e.g. "./views" becomes
        // "views/".
        String path = Strings.removeStart(name,"./") + "/";

        // Keyed by URL, so a folder reached through two layers is listed once, in first-seen
        // order.
        Map<String, MetaResource> resources = new LinkedHashMap<>();

        loadClasspathResources(resources, "META-INF/jmms", path);

        loadClasspathResources(resources, "META-INF/meta-app",path);

        loadClasspathResources(resources, "META-INF/app", path);

        loadClasspathResources(resources, "app", path);

        // A classpath app directory is already covered by the "app" scan above, so it is skipped
        // here to avoid listing it twice.
        if(hasAppDirectory() && !isClasspathAppDirectory()) {

            Resource r = Resources.getResource(getAppDirectory(), path);

            // Only an existing directory is added; the classpath layers get no such check.
            if(null != r && r.exists() && r.isDirectory()) {
                if(!resources.containsKey(r.getURLString())) {
                    resources.put(r.getURLString(), new SimpleMetaResource(getAppDirectory(), r));
                }
            }
        }

        return resources.values().toArray(new MetaResource[0]);
    }

    @Override
    public MetaResource[] getDirFiles(String dirName) {
        // Matches files at any depth under dirName.
        return getResources(dirName + "/**/*");
    }

    @Override
    public MetaResource[] getDirFilesByPattern(String dirName, String filenamePattern) {
        return getResources(dirName + "/" + filenamePattern);
    }

    public MetaResource[] getRootFiles() {
        return getResources("*");
    }

    @Override
    public MetaResource[] getRootFiles(String filenameWithoutExt) {
        // E.g. "config" matches config.json or config.yml at the root of each layer.
        return getResources(filenameWithoutExt + ".*");
    }

    @Override
    public MetaResource[] getRootFilesByPattern(String filenamePattern) {
        return getResources(filenamePattern);
    }

    public MetaResource[] getResources(String path) {
        // Layers are appended in priority order. A file present in two layers appears twice, once
        // per URL, and only existing non-directories are returned.
        path = Strings.removeStart(path,"./");

        List<MetaResource> resources = new ArrayList<>();

        loadClasspathResources(resources, "META-INF/jmms", path);

        loadClasspathResources(resources, "META-INF/meta-app", path);

        loadClasspathResources(resources, "META-INF/app", path);

        loadClasspathResources(resources, "app", path);

        if(hasAppDirectory() && !isClasspathAppDirectory()) {
            Resource root = getAppDirectory();
            ResourceSet rs = Resources.scan(root, path);

            //app resources
            loadAppResources(resources, (r) -> {
                // Paths of app-directory files are derived from their URL relative to the app
                // root.
                return MetaResource.pathByUrl(root, r);
            }, rs);
        }

        return resources.stream().filter(r -> r.getReal().exists() && !r.getReal().isDirectory()).toArray(n -> new MetaResource[n]);
    }

    public MetaResource[] getResources(String dir, String path) {
        return getResources(dir + "/" + path);
    }

    public MetaResource[] scanOptions() {
        return getResources("options/**/*.*");
    }

    /**
     * Builds a short display path. A file under the app directory becomes "~/" plus the decoded
     * remainder, e.g. app URL "file:/p/app/" and file "file:/p/app/a%20b.json" give "~/a b.json".
     * Otherwise the classpath is used, or else the decoded URL.
     */
    public static String path(Resource resource) {
        String url = resource.getURLString();
        if(null != appDirectoryUrl && url.startsWith(appDirectoryUrl)) {
            return "~/" + Urls.decode(Strings.removeStart(url, appDirectoryUrl));
        }
        if(resource.hasClasspath()) {
            return resource.getClasspath();
        }
        return Urls.decode(url);
    }

    /**
     * True when the app directory was found as the classpath "app" folder, matched ignoring case
     * and with or without a trailing slash.
     */
    private boolean isClasspathAppDirectory() {
        if(!hasAppDirectory()){
            return false;
        }
        if(!getAppDirectory().hasClasspath()){
            return false;
        }
        return getAppDirectory().getClasspath().equalsIgnoreCase("app")
                || getAppDirectory().getClasspath().equalsIgnoreCase("app/");
    }

    private void loadClasspathResources(List<MetaResource> list, String root, String pattern) {
        Function<Resource, String> path = (r) -> {
            return MetaResource.pathByClass(root, r);
        };

        ResourceSet resources = Resources.scan("classpath*:" + root + "/" + pattern);

        loadAppResources(list, path, resources);
    }

    /**
     * Within one layer, entries are deduplicated by URL and sorted by path, so the order does not
     * depend on scan order.
     */
    private void loadAppResources(List<MetaResource> list, Function<Resource, String> path, ResourceSet rs) {
        Map<String, MetaResource> map = new HashMap<>();
        loadAppResources(map, path, rs);
        MetaResource[] array = map.values().toArray(new MetaResource[0]);
        Arrays.sort(array, Comparator.comparing(MetaResource::getPath));
        Collections2.addAll(list, array);
    }

    private void loadClasspathResources(Map<String, MetaResource> resources, String root, String pattern) {
        Function<Resource, String> path = (r) -> {
            return MetaResource.pathByClass(root, r);
        };

        ResourceSet rs = Resources.scan("classpath*:" + root + "/" + pattern);

        loadAppResources(resources, path, rs);
    }

    private void loadAppResources(Map<String, MetaResource> resources, Function<Resource, String> path, ResourceSet rs) {

        // Parent of a file-system app directory, used as the project root; null otherwise, which
        // turns off the exclusion below.
        Path projectPath = hasAppDirectory() && getAppDirectory().isFile() ?
                getAppDirectory().getFile().toPath().getParent() : null;

        boolean classpathApp = isClasspathAppDirectory();

        for(Resource r : rs) {
            String url = r.getURLString();

            // Skips only files under the project root whose URL contains /target/classes and none
            // of the three META-INF folders, and only when the app directory is not the classpath
            // app folder.
            if(
                //exclude local project classes.
                null != projectPath && r.isFile() &&
                !url.contains("/META-INF/app/") &&
                !url.contains("/META-INF/meta-app/") &&
                !url.contains("/META-INF/jmms/") &&
                !classpathApp &&
                r.getFile().getAbsolutePath().startsWith(projectPath.toAbsolutePath().toString()) &&
                 url.contains("/target/classes")
            ) {
                continue;
            }

            // The first resource seen for a URL is kept.
            if(!resources.containsKey(url)) {
                resources.put(url, new SimpleMetaResource(r, path));
            }
        }
    }

    private void resolveJarDirectory(String location, List<Resource> list) {
        Resources.scan(location).forEach(r -> {
            if(r.exists()) {
                list.add(r);
            }
        });
    }

    /**
     * An explicitly relative value such as "./app" is resolved against user.dir; a classpath value
     * gets a trailing slash before lookup.
     */
    private static Resource initAppDirectoryByConfig() {
        String path = getExternalProperty(APP_DIR_PROPS);
        if(!Strings.isEmpty(path)) {
            if(Paths.isExplicitRelativePath(path)) {
                path = Resources.createFileResource(System.getProperty("user.dir")).createRelative(path).getFilepath();
            }
            if(Urls.isClasspath(path)) {
                return checkDir(Resources.getResource(Paths.suffixWithSlash(path)), "project");
            }else {
                return checkDir(Resources.createFileResource(new File(path)), "project");
            }
        }
        return null;
    }

    /**
     * Every name is tried as a system property before any is tried as an environment variable, so
     * a system property under either name beats an environment variable.
     */
    private static String getExternalProperty(String[] names) {
        for(String name : names) {
            String value = System.getProperty(name);
            if(!Strings.isEmpty(value)) {
                return value;
            }
        }
        for(String name : names) {
            String value = System.getenv(name);
            if(!Strings.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * With a pom.xml in the working directory, looks for ./app/ there. Failing that, when the
     * classpath root is a folder like /p/target/classes, the part before /target/ (here /p) is
     * tried as a project with its own pom.xml. Then classpath:app/ is tried, then ./app/ under the
     * last root tried; returns null when none exists.
     */
    private static Resource findAppDirectoryByDefault() throws IOException {

        // A single empty prefix, so each candidate resolves directly, e.g. "./app/".
        String[] dirs = new String[]{""};

        Resource root = Resources.createFileResource(System.getProperty("user.dir"));
        if(root.createRelative("./pom.xml").exists()) {
            Resource dir = findAppDirectory(root, dirs);

            if(null != dir) {
                return dir;
            }

            //if user.dir is the output dir,eg : xxx/target/classses/ or xxx/target/testclasses

            Resource classPathRoot = Resources.getResource("classpath:/");
            if(null != classPathRoot && classPathRoot.exists() && classPathRoot.isFile()) {
                String path = Paths.normalize(classPathRoot.getFile().getAbsolutePath());
                int index = path.lastIndexOf("/target/");
                // index > 0 requires something before /target/.
                if(index > 0 && path.contains("classes")) {
                    String projectDir = path.substring(0, index);
                    root = Resources.createFileResource(projectDir);
                    if(root.createRelative("./pom.xml").exists()) {
                        dir = findAppDirectory(root, dirs);
                        if(null != dir) {
                            return dir;
                        }
                    }
                }
            }
        }

        //find app directory attached in classpath.
        for(String name : CANDIDATE_DIRS) {
            String path = "classpath:" + name + "/";
            Resource dir = Resources.getResource(path);
            if(dir.exists()) {
                return dir;
            }
        }

        //no pom.xml
        for(String name : CANDIDATE_DIRS) {
            // root is the working directory, unless the classpath branch above replaced it with
            // the derived project directory.
            Resource dir = findAppDirectoryRelative(name, root, dirs);
            if(null != dir) {
                return dir;
            }
        }

        return null;
    }

    private static Resource findAppDirectory(Resource root, String[] dirs) throws IOException {
        for(String name : CANDIDATE_DIRS) {
            Resource dir = findAppDirectoryRelative(name, root, dirs);
            if(null != dir) {
                return dir;
            }
        }
        return null;
    }

    private static Resource findAppDirectoryRelative(String name, Resource root, String[] dirs) throws IOException {
        for(String dir : dirs) {
            String path = "./" + dir + name + "/";
            Resource resource = root.createRelative(path);
            if(resource.exists()) {
                return resource;
            }
        }
        return null;
    }

    /**
     * name only labels the error message.
     */
    private static Resource checkDir(Resource dir, String name) {
        if(!dir.exists()) {
            throw new AppConfigException("The " + name + " dir '" + dir.getFilepath() + "' does not exists!");
        }
        if(!dir.isDirectory()) {
            throw new AppConfigException("The " + name + " dir '" + dir.getFilepath() + "' must be a directory!");
        }
        return dir;
    }
}
