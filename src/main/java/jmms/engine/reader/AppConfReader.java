/*
 * Loads property maps from JSON or YAML config files in the app directory into a ConfigSupport.
 * read() reads ./config and ./config-<profile>, then passes each value to the AppPropertyProcessor
 * instances that Factory finds. For each feature enabled by those props it reads
 * ./config.<feature> and its profile variant the same way and merges them over the base props.
 * readExternalConfig reads one given file and adds its props with putProperties instead of
 * replacing the set.
 */
package jmms.engine.reader;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import jmms.engine.Config;
import jmms.engine.ConfigUtils;
import jmms.engine.Features;
import jmms.engine.support.ConfigSupport;

import leap.core.AppConfig;
import leap.core.annotation.Inject;
import leap.core.config.AppPropertyProcessor;
import leap.core.validation.BeanValidator;
import leap.lang.Factory;
import leap.lang.Out;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.resource.FileResource;
import leap.lang.resource.Resource;
import leap.lang.resource.Resources;

public class AppConfReader extends AbstractReader {
    private static final Log log = LogFactory.get(AppConfReader.class);

    /**
     * Static, so the processors are looked up once and shared by all readers.
     */
    private static final AppPropertyProcessor propertyProcessor = new PropertyProcessorWrapper();

    @Inject
    private AppConfig   ac;
    @Inject
    private Config      config;
    @Inject
    private Features    features;
    @Inject
    private BeanValidator validator;

    public void read(ConfigSupport cs) {
        // Without an app directory the ConfigSupport is left untouched.
        if (!Config.hasAppDirectory()) {
            return;
        }

        String profile = ac.getProfile();

        Resource defaultConfig = getJsonOrYamlResource("./config");
        Resource profileConfig = getJsonOrYamlResource("./config-" + ac.getProfile());

        Map<String, String> props = ConfigUtils.read(propertyResolver, profile, defaultConfig, profileConfig);
        processProperties(props);

        log.info("Read {} props from [{}]", props.size(), paths(defaultConfig, profileConfig));

        //read features properties.
        for (String feature : features.init(props).enables()) {
            Resource defaultFeatureConfig = getJsonOrYamlResource("./config." + feature);
            Resource profileFeatureConfig = getJsonOrYamlResource("./config." + feature + "-" + ac.getProfile());

            Map<String, String> featureProps = ConfigUtils.read(propertyResolver, profile, defaultFeatureConfig, profileFeatureConfig);
            processProperties(featureProps);

            props.putAll(featureProps);

            log.info("Read {} props from feature '{}' [{}]", featureProps.size(), feature, paths(defaultFeatureConfig, profileFeatureConfig));
        }

        cs.setProperties(props);
    }

    protected void processProperties(Map<String, String> props) {
        Out<String> out = new Out<>();
        //Clone properties, to avoid ConcurrentModification for adding properties.
        Map<String, String> map = new LinkedHashMap<>(props);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String name = entry.getKey();
            String prop = entry.getValue();

            // A value is replaced only when a processor accepts it; getAndReset clears the Out so
            // it does not leak into the next entry.
            if (propertyProcessor.process(name, prop, out)) {
                props.put(name, out.getAndReset());
            }
        }
    }

    /**
     * The file must exist, be a regular file and be readable, each checked with its own message;
     * the file is read with the current profile and no second resource.
     */
    public void readExternalConfig(ConfigSupport cs, String externalConfig) {
        File file = new File(externalConfig);
        if (!file.exists()) {
            throw new IllegalStateException("External config '" + externalConfig + "' not exists!");
        }
        if (file.isDirectory()) {
            throw new IllegalStateException("External config '" + externalConfig + "' must be a file!");
        }
        if (!file.canRead()) {
            throw new IllegalStateException("External config '" + externalConfig + "' can't be read!");
        }

        String profile = ac.getProfile();

        FileResource resource = Resources.createFileResource(externalConfig);
        Map<String, String> props = ConfigUtils.read(propertyResolver, profile, resource, null);

        log.info("Read {} props from external config : {}", props.size(), resource.getDescription());

        cs.putProperties(props);
    }

    /**
     * Joins the descriptions of existing resources with commas, skipping null or missing ones;
     * e.g. with only ./config present the result is its description alone, and with neither it is
     * an empty string.
     */
    private static String paths(Resource... resources) {
        StringBuilder s = new StringBuilder();
        int i = 0;
        for (Resource resource : resources) {
            if (null == resource || !resource.exists()) {
                continue;
            }
            if (i > 0) {
                s.append(',');
            }
            i++;
            s.append(path(resource));
        }
        return s.toString();
    }

    private static String path(Resource resource) {
        return null != resource && resource.exists() ? resource.getDescription() : "none";
    }

    /**
     * Tries the processors in the order Factory returns them; the first that returns true supplies
     * the value, and with no processors nothing is changed.
     */
    protected static class PropertyProcessorWrapper implements AppPropertyProcessor {

        private final AppPropertyProcessor[] processors;

        public PropertyProcessorWrapper() {
            processors = Factory.newInstances(AppPropertyProcessor.class).toArray(new AppPropertyProcessor[0]);
        }

        @Override
        public boolean process(String name, String value, Out<String> newValue) {
            if (processors.length > 0) {
                for (int i = 0; i < processors.length; i++) {
                    AppPropertyProcessor p = processors[i];
                    if (p.process(name, value, newValue)) {
                        return true;
                    }
                }
            }
            return false;
        }

    }
}
