package jmms.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import leap.core.spring.PropertyResolver;
import leap.lang.Maps;
import leap.lang.resource.Resource;

/**
 * Adds the reading of json/yaml config files to leap's config helpers.
 */
public class ConfigUtils extends leap.core.config.ConfigUtils {

    /**
     * Flattens nested maps into "a.b.c" keys.
     */
    public static Map<String, String> toProperties(Map<String, Object> map) {
        return Maps.toProperties(map);
    }

    /**
     * Reads the default config and then the profile config as flat properties, so the profile
     * file overrides keys of the default one. Either resource may be null or missing. Placeholders
     * like "${name}" in the values are resolved by the resolver.
     */
    public static Map<String, String> read(PropertyResolver resolver, String profile, Resource defaultConfig, Resource profileConfig) {
        Map<String, String> props = new LinkedHashMap<>();
        // The order matters: the profile file is read second, so its keys replace the default
        // ones.
        readProperties(props, defaultConfig);
        readProperties(props, profileConfig);

        // Placeholders are resolved once, after the merge, so only the winning value of a key is
        // resolved. Null values stay null.
        props.replaceAll((k, v) -> null != v && v.contains("${") ? resolver.resolvePlaceholders(v) : v);
        return props;
    }

    private static void readProperties(Map<String, String> props, Resource resource) {
        if(null == resource || !resource.exists()) {
            return;
        }
        // Any decoding error is reported against this file through Utils.exec.
        Utils.exec(resource, () -> {
            Map<String, Object> map = Utils.decodeMap(resource);
            // A blank file decodes to null and adds no keys.
            if(null != map) {
                props.putAll(toProperties(map));
            }
        });
    }
}
