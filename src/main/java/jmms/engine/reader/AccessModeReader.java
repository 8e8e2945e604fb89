/*
 * Loads access modes from the security/accessModes.* resources into the API, then, in postProcess,
 * resolves each mode's checker as an AccessModeChecker bean. Each resource maps a key to a mode
 * definition, and the key becomes the name when the definition gives none.
 */
package jmms.engine.reader;

import java.util.Map;

import jmms.core.model.MetaAccessMode;
import jmms.core.model.MetaApi;
import jmms.engine.Utils;
import jmms.engine.security.AccessModeChecker;

import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.resource.Resource;

public class AccessModeReader extends AbstractReader {

    public void readAccessModes(MetaApi api) {
        for (Resource resource : cfg.getResources("security/accessModes.*")) {
            Utils.exec(resource, () -> readAccessModes(api, resource));
        }
    }

    public void readAccessModes(MetaApi api, Resource resource) {
        Map<String, Object> map = decodeMap(resource);
        if (null == map || map.isEmpty()) {
            return;
        }

        map.forEach((k, v) -> {
            MetaAccessMode am = Converts.convert(v, MetaAccessMode.class);

            if (Strings.isEmpty(am.getName())) {
                am.setName(k);
            }

            validator.validate(am);
            api.addAccessMode(am);
        });
    }

    public void postProcess(MetaApi api) {
        // Checkers are resolved only after all resources are read, with 'accessMode[name]' as the
        // description passed along.
        api.getAccessModes().values().forEach(am -> Utils.exec(am, () -> {
            if (null != am.getChecker()) {
                resolveMetaBean(api, am, am.getChecker(), null, AccessModeChecker.class, "accessMode[" + am.getName() + "]");
            }
        }));
    }
}
