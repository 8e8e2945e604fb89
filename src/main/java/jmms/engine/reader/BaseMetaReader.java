/*
 * Reads domain, format and option-set definitions from a MetaSource into a MetaApi, acting as a
 * base reader. Domains come from root "domains" files, formats from root "formats" files and
 * option sets from each file in the "options" directory. Each kind has its own rule for a name
 * that is already present.
 */
package jmms.engine.reader;

import java.util.Map;

import jmms.core.MetaResource;
import jmms.core.MetaSource;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaDomain;
import jmms.core.model.MetaFormat;
import jmms.core.model.MetaOptionSet;
import jmms.engine.Context;
import jmms.engine.MetaReader;

import leap.lang.Strings;
import leap.lang.resource.Resource;

public class BaseMetaReader extends AbstractReader implements MetaReader {

    @Override
    public boolean isBase() {
        return true;
    }

    @Override
    public void readMeta(MetaSource source, Context context, MetaApi api) {
        for (MetaResource resource : source.getRootFiles("domains")) {
            readDomains(context, api, resource.getReal());
        }
        for (MetaResource resource : source.getRootFiles("formats")) {
            readFormats(context, api, resource.getReal());
        }
        for (MetaResource resource : source.getDirFiles("options")) {
            readOptions(context, api, resource.getReal());
        }
    }

    /**
     * Domains are keyed by their own name: an existing domain absorbs the new one via
     * applyExtension unless the new one is marked override, in which case it replaces the old.
     */
    protected void readDomains(Context context, MetaApi api, Resource resource) {
        Map<String, MetaDomain> domains = api.getDomains();
        decodeMap(resource, MetaDomain.class, (name, d) -> {
            MetaDomain old = domains.get(d.getName());
            if (null != old && !d.isOverride()) {
                log.info("Merge domain '{}' - '{}' from '{}'", d.getName(), old.getSource(), d.getSource());
                old.applyExtension(d);
            } else {
                if (null != old) {
                    log.info("Override domain '{}' - '{}' by '{}'", d.getName(), old.getSource(), d.getSource());
                }
                domains.put(d.getName(), d);
            }
        });
    }

    protected void readFormats(Context context, MetaApi api, Resource resource) {
        // Each format goes through processMatchable before validation; a later format with the
        // same name replaces the earlier one.
        decodeMap(resource, MetaFormat.class, (k, f) -> {
            processMatchable(f);
            validator.validate(f);

            api.getFormats().put(f.getName(), f);
        });
    }

    protected void readOptions(Context context, MetaApi api, Resource resource) {
        MetaOptionSet os = decodeMapAndConvert(resource, MetaOptionSet.class);
        if (null == os) {
            return;
        }

        // An option set with no name takes the extracted file name with its first letter
        // uppercased.
        if (Strings.isEmpty(os.getName())) {
            os.setName(Strings.upperFirst(extractName(resource)));
        }
        withSource(os,resource);

        //Use beanValidator
        validator.validate(os);

        MetaOptionSet exists = api.getOptionSet(os.getName());
        // An existing set is replaced only when it was read from META-INF; otherwise the error is
        // logged and the new file is dropped.
        if(exists != null){
            if(!exists.isReadFromMetaInf()){
                log.error("Option Set {} exists, skip file:{}", os.getName(), os.getSource());
                return;
            }else{
                log.info("Override the exists option set '{}' by {}", os.getName(), os.getSource());
            }
        }

        api.addOptionSet(os);
    }

}
