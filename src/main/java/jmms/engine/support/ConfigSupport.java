/*
 * Supplies application config properties under the name jmms, filled by an AppConfReader and
 * optionally from an external source. The source is named by the jmms.config environment variable,
 * or else the system property. The enabled flag is cleared while the reader writes, so lookups
 * during a read return null or an empty set. It is set again once each read finishes.
 */
package jmms.engine.support;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jmms.engine.Config;
import jmms.engine.reader.AppConfReader;

import leap.core.AppConfigSupport;
import leap.core.annotation.Inject;
import leap.lang.Strings;
import leap.lang.annotation.Init;
import leap.lang.annotation.Name;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;

@Name("jmms")
public class ConfigSupport implements AppConfigSupport {

    private static final Log log = LogFactory.get(ConfigSupport.class);

    @Inject
    private Config config;
    @Inject
    private AppConfReader reader;

    /**
     * Set by init so that the next call to load returns at once, one time only, instead of reading
     * again.
     */
    private volatile boolean skipFirstTime;
    private volatile boolean enabled;
    /**
     * Replaced wholesale by setProperties and merged into by putProperties; the reader may use
     * either while loading.
     */
    private volatile Map<String,String> properties = new HashMap<>();

    @Init
    public void init() {
        // The first load runs fully because skipFirstTime is still false here.
        load();
        skipFirstTime = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int size() {
        return properties.size();
    }

    @Override
    public Set<String> getPropertyNames() {
        if(!enabled){
            // While a read is in progress, or before the first one, no names are exposed.
            return Collections.EMPTY_SET;
        }
        return properties.keySet();
    }

    public String getProperty(String name) {
        if(!enabled){
            return null;
        }
        return properties.get(name);
    }

    public void setProperties(Map<String,String> properties) {
        this.properties = properties;
    }

    public void putProperties(Map<String,String> properties){
        this.properties.putAll(properties);
    }

    /**
     * A call made right after init only clears skipFirstTime. Any later call reloads from the
     * reader, then from the external config when one is named.
     */
    public void load() {
        if(skipFirstTime) {
            skipFirstTime = false;
            return;
        }

        setEnabled(false);
        reader.read(this);
        setEnabled(true);

        String externalConfig = getExternalConfig();
        if(!Strings.isEmpty(externalConfig)){
            // The external read runs after the main one, so with putProperties its values are
            // added over those already loaded.
            setEnabled(false);
            reader.readExternalConfig(this, externalConfig);
            setEnabled(true);
        }
    }

    private String getExternalConfig() {
        // The environment variable wins; the system property is read only when the variable is
        // null or empty.
        String value = System.getenv("jmms.config");
        if(Strings.isEmpty(value)){
            value = System.getProperty("jmms.config");
        }
        return value;
    }
}
