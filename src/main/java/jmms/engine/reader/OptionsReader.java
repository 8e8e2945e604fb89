/*
 * Reads one option set file into a MetaOptionSet and registers it on the api, defaulting its name
 * from the file and validating it first.
 */
package jmms.engine.reader;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaOptionSet;

import leap.lang.Strings;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.resource.Resource;

public class OptionsReader extends AbstractReader {
    private static Log log = LogFactory.get(OptionsReader.class);

    public void read(MetaApi api, Resource resource) {
        MetaOptionSet os = decodeMapAndConvert(resource, MetaOptionSet.class);
        if(null == os) {
            return;
        }
        // Without a name, the result of extractName with its first letter upper-cased is used,
        // e.g. gender becomes Gender.
        if(Strings.isEmpty(os.getName())) {
            os.setName(Strings.upperFirst(extractName(resource)));
        }
        this.withSource(os, resource);
        validator.validate(os);

        MetaOptionSet exists = api.getOptionSet(os.getName());
        // A duplicate name is skipped with an error unless the existing set was read from
        // META-INF, in which case the new set is added over it.
        if(exists != null) {
            if(!exists.isReadFromMetaInf()) {
                log.error("Option Set {} exists, skip file:{}", os.getName(), os.getSource());
                return;
            }else{
                log.info("Override the exists option set '{}' by {}", os.getName(), os.getSource());
            }
        }
        api.addOptionSet(os);
    }
}
