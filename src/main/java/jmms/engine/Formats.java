/*
 * Keeps two registries of named formats: system formats loaded once at init from classpath
 * resources, and app formats that read replaces as a whole. Lookups check the app map first, so an
 * app format shadows a system format with the same key.
 */
package jmms.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jmms.core.model.MetaFormat;
import jmms.engine.reader.FormatReader;

import leap.core.annotation.Inject;
import leap.lang.annotation.Init;
import leap.lang.resource.Resource;
import leap.lang.resource.Resources;

public class Formats {

    private final Map<String, MetaFormat> system = new ConcurrentHashMap<>();

    private volatile Map<String, MetaFormat> app = new HashMap<>();

    @Inject
    private FormatReader reader;

    @Init
    private void init() {
        for(Resource resource : Resources.scan("classpath:META-INF/jmms/core/formats.json")) {
            Utils.exec(resource, () -> reader.read(system, resource));
        }

        // Formats found in any classpath resource are gathered in a separate map and merged last,
        // so they overwrite core entries with the same key.
        Map<String,MetaFormat> formats = new HashMap<>();
        for(Resource resource : Resources.scan("classpath*:META-INF/jmms/formats.json")) {
            Utils.exec(resource, () -> reader.read(formats, resource));
        }

        system.putAll(formats);
    }

    Map<String, MetaFormat> app() {
        return app;
    }

    void read(Resource resource) {
        // The map is fully built before it is assigned, and the volatile field makes readers see
        // either the old map or the complete new one.
        Map<String, MetaFormat> formats = new HashMap<>();
        reader.read(formats, resource);
        app = formats;
    }

    public MetaFormat get(String name) {
        // The name is lowercased before lookup, so only keys stored in lower case can match; a
        // null name throws.
        String key = name.toLowerCase();
        MetaFormat format = app.get(key);
        if(null == format) {
            format = system.get(key);
        }
        return format;
    }

}
