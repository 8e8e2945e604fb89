/*
 * Loads tag definitions from JSON or YAML files into the MetaApi's tag map. readMeta walks the
 * root "tags" files and calls the public read in global mode, where each decoded object becomes a
 * new tag and a repeated name throws. With global false, a tag is instead tied to a directory path
 * that PathDefParser derives from the file and "operations", and it merges into any tag already
 * holding its name. A file may hold a single object or an array of objects.
 */
package jmms.engine.reader;

import java.util.Map;

import jmms.core.MetaResource;
import jmms.core.MetaSource;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaTag;
import jmms.core.parser.PathDefParser;
import jmms.engine.Context;
import jmms.engine.MetaReader;
import jmms.engine.Utils;

import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.json.JSON;
import leap.lang.json.JsonValue;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;

public class TagsMetaReader extends AbstractReader implements MetaReader {
    @Override
    public void readMeta(MetaSource source, Context context, MetaApi api) {
        for (MetaResource mr : source.getRootFiles("tags")) {
            Resource resource = mr.getReal();
            if (Utils.isJsonOrYaml(resource)) {
                log.debug("Read tags resource : {}", resource.getDescription());
                Utils.exec(mr, () -> read(api, mr, true));
            }
        }
        // Reports the size of the whole tag map, so tags already present before this reader ran
        // are counted too.
        log.debug("Read {} tags", api.getTags().size());
    }

    public void read(MetaApi api, MetaResource mr, boolean global) {
        Resource resource = mr.getReal();

        JsonValue v = JsonValue.of(JSON.decode(resource.getContent()));

        // Global tags carry no path; a local file's path serves below both as a fallback name and
        // as the path recorded on the tag.
        String path = global ? null : PathDefParser.getDirPath(mr, "operations");

        if(v.isObject()) {
            read(api, global, path, (Map<String, Object>) v.raw());
        }else if (v.isArray()){
            for(Object map : v.asArray()) {
                read(api, global, path, (Map<String, Object>)map);
            }
        }else{
            throw new IllegalStateException("Invalid json format of tags, must be an array or an object");
        }
    }

    private void read(MetaApi api, boolean global, String path, Map<String, Object> map) {
        MetaTag tag = Converts.convert(map, MetaTag.class);

        // Local mode: an unnamed tag takes the path's file name, e.g. a path ending in "orders"
        // gives the tag "orders". A later file with the same name only adds its path and sets the
        // description if the existing one is still null.
        if(!global) {
            if (Strings.isEmpty(tag.getName())) {
                tag.setName(Paths.getFileName(path));
            }
            MetaTag existence = api.getTags().get(tag.getName());
            if (null == existence) {
                tag.addPath(path);
                api.addTag(tag);
            } else {
                existence.addPath(path);
                if (null == existence.getDescription()) {
                    existence.setDescription(tag.getDescription());
                }
            }
        }else{
            // Global mode rejects any name already in the map, including one added earlier from
            // the same file.
            if(api.getTags().get(tag.getName()) != null) {
                throw new IllegalStateException("Tag '"+tag.getName()+"' already exists!");
            }
            api.addTag(tag);
        }
    }
}
