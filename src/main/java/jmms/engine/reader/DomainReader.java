/*
 * Reads domain definitions from a resource into the API's domain map, keyed by domain name, with
 * the entry key as the default name.
 */
package jmms.engine.reader;

import java.util.Map;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaDomain;

import leap.lang.Strings;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.resource.Resource;

public class DomainReader extends AbstractReader {

    private static final Log log = LogFactory.get(DomainReader.class);

    /**
     * Reads a {@link MetaDomain} from given resource.
     */
    public void read(MetaApi api, Resource resource) {

        Map<String, MetaDomain> map = decodeMap(resource, MetaDomain.class);
        if (null == map) {
            return;
        }

        Map<String, MetaDomain> domains = api.getDomains();

        map.forEach((key, d) -> {
            if (Strings.isEmpty(d.getName())) {
                d.setName(key);
            }

            withSource(d, resource);

            MetaDomain old = domains.get(d.getName());
            // A new name is stored. An existing domain is replaced only if the new one sets
            // override; otherwise the new one is merged into the old, which keeps its source. Both
            // cases are logged.
            if (null == old || d.isOverride()) {
                if (null != old) {
                    log.info("Override domain '{}' - '{}' by '{}'", d.getName(), old.getSource(), d.getSource());
                }
                domains.put(d.getName(), d);
            } else {
                log.info("Merge domain '{}' - '{}' from '{}'", d.getName(), old.getSource(), d.getSource());
                old.applyExtension(d);
            }
        });

    }
}
