package jmms.engine;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import jmms.core.MetaResource;
import jmms.core.model.MetaObj;

import leap.lang.Out;
import leap.lang.Strings;
import leap.lang.json.JSON;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;
import leap.lang.yaml.YAML;

/**
 * Helpers for reading meta files. The exec methods run a task and rethrow its error as a
 * {@link SourceException} that names the source and keeps the error as the cause.
 */
public final class Utils {

    public static boolean isJsonOrYaml(Resource r) {
        return isJson(r.getFilename()) || isYaml(r.getFilename());
    }

    /**
     * True for a json or yaml file whose name without the extension equals the given name.
     */
    public static boolean isJsonOrYaml(Resource r, String name) {
        // For example, "entities.yml" matches "entities". The extension test ignores case, but the
        // name test does not.
        return isNameMatchedJsonOrYaml(r, name::equals);
    }

    public static boolean isNameMatchedJsonOrYaml(Resource r, Predicate<String> nameTest) {
        return isJsonOrYaml(r) && nameTest.test(Paths.getFileNameWithoutExtension(r.getFilename()));
    }

    /**
     * Returns null if the content is empty.
     */
    public static Map<String, Object> decodeMap(Resource r) {
        return decodeMap(r.getFilename(), r.getContent());
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> decodeMap(String filename, String content) {
        Object o = decodeObj(filename, content);
        // Null from blank content passes through; a list or a scalar at the top level is rejected.
        if(null != o && !(o instanceof Map)) {
            throw new IllegalStateException("The content of '" + filename + "' must be an object");
        }
        return (Map<String, Object>)o;
    }

    public static Object decodeObj(Resource r) {
        return decodeObj(r.getFilename(), r.getContent());
    }

    private static Object decodeObj(String filename, String content) {
        // The extension alone picks the decoder, and blank content gives null for both formats.
        if(isYaml(filename)) {
            return Strings.isBlank(content) ? null : YAML.decode(content);
        }
        if(isJson(filename)) {
            return Strings.isBlank(content) ? null : JSON.decode(content);
        }
        // Any other extension is an error, even when the content is blank.
        throw new IllegalStateException("The file '" + filename + "' must be json or yaml format");
    }

    public static void exec(Object source, Runnable task) {
        try {
            task.run();
        }catch(SourceException e) {
            // the inner source is the more precise one.
            throw e;
        }catch(RuntimeException e) {
            // Falls back to toString when the error has no message, so the text is never empty.
            throw new SourceException("Error at '" + describe(source) + "', " + Strings.firstNotEmpty(e.getMessage(), e.toString()), source, e);
        }
    }

    public static <T> void process(T obj, Consumer<T> func) {
        exec(obj, () -> func.accept(obj));
    }

    public static void read(MetaResource mr, Consumer<Resource> func) {
        exec(mr, () -> func.accept(mr.getReal()));
    }

    public static <T> T readAndGet(MetaResource mr, Function<Resource, T> func) {
        // Out carries the result out of the Runnable that exec takes.
        Out<T> out = new Out<>();
        exec(mr, () -> out.set(func.apply(mr.getReal())));
        return out.get();
    }

    /**
     * Returns the resource of the object if any, else its source path.
     */
    public static Object source(MetaObj obj) {
        // Prefers the resource, since describe can print its path.
        return null != obj.getResource() ? obj.getResource() : obj.getSource();
    }

    private static String describe(Object source) {
        if(source instanceof Resource) {
            return Config.path((Resource)source);
        }
        if(source instanceof MetaObj) {
            Object s = source((MetaObj)source);
            // With neither a resource nor a source, the object's own toString is used.
            return null == s ? source.toString() : describe(s);
        }
        // For a null source, String.valueOf gives "null".
        return String.valueOf(source);
    }

    private static boolean isJson(String filename) {
        return Strings.endsWithIgnoreCase(filename, ".json");
    }

    private static boolean isYaml(String filename) {
        // Both .yaml and .yml count, in any letter case.
        return Strings.endsWithIgnoreCase(filename, ".yaml") || Strings.endsWithIgnoreCase(filename, ".yml");
    }

    private Utils() {

    }
}
