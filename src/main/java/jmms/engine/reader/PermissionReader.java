/*
 * Reads a JSON object from a resource and adds one permission to the API per key. Each value is
 * converted to a permission, named after its key when it has no name, validated, tagged with the
 * resource as its source and then added.
 */
package jmms.engine.reader;

import java.util.Map;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaPermission;
import jmms.engine.Config;

import leap.core.annotation.Inject;
import leap.core.validation.BeanValidator;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.json.JSON;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.resource.Resource;

public class PermissionReader extends AbstractReader {

    private static Log log = LogFactory.get(PermissionReader.class);

    @Inject
    private Config      cfg;
    @Inject
    private BeanValidator validator;

    public void read(MetaApi api, Resource resource) {
        String content = resource.getContent();

        // A resource with empty content adds nothing and is not an error.
        if(Strings.isEmpty(content)) {
            return;
        }

        Map<String, Object> map = JSON.decodeMap(resource.getContent());
        map.forEach((k,v) -> {
            MetaPermission p = api.getPermissions().get(k);
            if(null != p) {
                // A key already present in the API, whether from an earlier resource or an earlier
                // key, fails the whole read and names both sources; entries added before it stay
                // in the API.
                throw new IllegalStateException("Found duplicated permission at [" + p.getSource() + ", " + resource.getURLString() + "]");
            }
            p = Converts.convert(v, MetaPermission.class);
            if(Strings.isEmpty(p.getName())) {
                p.setName(k);
            }
            // Validation runs before the permission is added, so an invalid entry throws and is
            // never registered.
            validator.validate(p);
            withSource(p, resource);

            api.addPermission(p);
        });
    }
}
