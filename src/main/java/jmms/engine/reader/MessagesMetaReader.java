/*
 * Loads localized message files into the api's message sets, one set per locale name. readMeta
 * reads files from the "messages" directory and root files matching "messages*", each through
 * Utils.exec. readMessages flattens each JSON or YAML map into key/value pairs and adds them to
 * the set for the file's locale, creating that set on first use. getLocaleName takes the locale
 * from the file name or its directory and falls back to "default".
 */
package jmms.engine.reader;

import java.util.Map;

import jmms.core.MetaResource;
import jmms.core.MetaSource;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaMessage;
import jmms.core.model.MetaMessageSet;
import jmms.engine.ConfigUtils;
import jmms.engine.Context;
import jmms.engine.MetaReader;
import jmms.engine.Utils;

import leap.lang.Locales;
import leap.lang.Strings;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;

public class MessagesMetaReader extends AbstractReader implements MetaReader {


    @Override
    public boolean isBase() {
        return true;
    }

    @Override
    public void readMeta(MetaSource source, Context context, MetaApi api) {
        for (MetaResource mr : source.getDirFiles("messages")) {
            Utils.exec(mr, () -> {
                readMessages(context, api, mr.getReal());
            });
        }
        for (MetaResource mr : source.getRootFilesByPattern("messages*")) {
            Utils.exec(mr, () -> {
                readMessages(context, api, mr.getReal());
            });
        }
    }

    protected void readMessages(Context context, MetaApi api, Resource resource) {
        // Files that are not JSON or YAML are skipped without error.
        if(!Utils.isJsonOrYaml(resource)) {
            return;
        }
        String localeName = getLocaleName(resource);
        decodeMap(resource, map -> {
            // Sets are looked up by locale name, so several files for the same locale merge into
            // one set, whose source is the file that created it.
            MetaMessageSet messageSet = api.getMessageSet(localeName);
            if(null == messageSet) {
                messageSet = new MetaMessageSet();
                messageSet.setLocale(localeName);
                withSource(messageSet, resource);
                api.addMessageSet(messageSet);
            }
            // Nested maps are flattened into string keys, and each value becomes its own
            // MetaMessage tagged with this file as its source.
            Map<String, String> kvs = ConfigUtils.toProperties(map);
            for(Map.Entry<String,String> entry : kvs.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                MetaMessage message = new MetaMessage();
                message.setValue(val);
                withSource(message, resource);
                messageSet.addMessage(key, message);
            }
        });
    }

    protected String getLocaleName(Resource resource) {
        String name = removeNameOrderAndExt(resource.getFilename());

        // Tried in order: a locale embedded in the name, then the whole name if it is a locale,
        // then the directory name if it is a locale. If none works, the name is empty and becomes
        // "default" below.
        String localeName = Locales.extractFromFilename(name);
        if(Strings.isEmpty(localeName)) {
            if (null != Locales.tryForName(name)) {
                localeName = name;
            } else {
                localeName = Paths.getDirName(resource.getURLString());
                if (null == Locales.tryForName(localeName)) {
                    localeName = "";
                }
            }
        } else {
            Locales.forName(localeName);
        }

        if(Strings.isEmpty(localeName)) {
            localeName = "default";
        }

        return localeName;
    }
}
