/*
 * Reads format definitions from a resource into the API's format map, or into any map given. Each
 * entry is converted to a format, named after its key when unnamed, passed through
 * processMatchable, validated, and stored under its entry key rather than its name.
 */
package jmms.engine.reader;

import java.util.Map;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaFormat;

import leap.core.annotation.Inject;
import leap.core.validation.BeanValidator;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.resource.Resource;

public class FormatReader extends AbstractReader {

    @Inject
    private BeanValidator validator;

    /**
     * Reads the {@link MetaFormat}s from given resource.
     */
    public void read(MetaApi api, Resource resource) {
        read(api.getFormats(), resource);
    }

    /**
     * Reads the {@link MetaFormat}s from given resource into the given map.
     */
    public void read(Map<String, MetaFormat> formats, Resource resource) {
        Map<String, Object> map = decodeMap(resource);
        if (null == map) {
            return;
        }

        map.forEach((k, v) -> {
            MetaFormat f = Converts.convert(v, MetaFormat.class);

            if (Strings.isEmpty(f.getName())) {
                f.setName(k);
            }

            processMatchable(f);

            validator.validate(f);

            formats.put(k, f);
        });
    }

}
