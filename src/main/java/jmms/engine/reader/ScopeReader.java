/*
 * Reads a map of scopes keyed by name from one file and adds each to the api, failing on any name
 * already registered.
 */
package jmms.engine.reader;

import java.util.Map;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaScope;

import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.resource.Resource;

public class ScopeReader extends AbstractReader {

    public void read(MetaApi api, Resource resource) {
        Map<String, Object> map = decodeMap(resource);
        if(null == map || map.isEmpty()) {
            return;
        }

        // Each key becomes the scope name when the converted value names none; a duplicate throws,
        // naming both the earlier source and this file.
        map.forEach((k,v) -> {
            MetaScope scope = api.getScopes().get(k);
            if(null != scope) {
                throw new IllegalStateException("Found duplicated scope '" + k + "' at [" + scope.getSource() + ", " + resource.getURLString() + "]");
            }

            scope = Converts.convert(v, MetaScope.class);
            if(Strings.isEmpty(scope.getName())) {
                scope.setName(k);
            }

            validator.validate(scope);

            withSource(scope, resource);

            api.addScope(scope);
        });
    }

}
