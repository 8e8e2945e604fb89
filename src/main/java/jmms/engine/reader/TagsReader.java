/*
 * Reads tag definitions from a JSON file holding one object or an array of objects. Global tags
 * must be unique by name. Tags from a location file are bound to the path derived from that file,
 * either creating the tag or adding the path to an existing one.
 */
package jmms.engine.reader;

import java.util.Map;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaTag;
import jmms.core.parser.PathDefParser;
import jmms.engine.Config;

import leap.core.annotation.Inject;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.json.JSON;
import leap.lang.json.JsonValue;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;

public class TagsReader {

    @Inject
    private Config cfg;

    public void read(MetaApi api, Resource resource, boolean global) {
        JsonValue v = JsonValue.of(JSON.decode(resource.getContent()));

        // Global files have no path; the path is only derived for location files.
        String path = !global ? PathDefParser.path("/app/operations/", resource) : null;

        if(v.isObject()) {
            read(api, global, path, (Map<String, Object>)v.raw());
        }else if(v.isArray()) {
            // Each array element is cast to a map, so elements must be JSON objects.
            for(Object map : v.asArray()) {
                read(api, global, path, (Map<String, Object>)map);
            }
        }else{
            throw new IllegalStateException("Invalid json format of tags, must be an array or an object");
        }
    }

    private void read(MetaApi api, boolean global, String path, Map<String, Object> map) {
        MetaTag tag = Converts.convert(map, MetaTag.class);

        if(!global) {
            if(Strings.isEmpty(tag.getName())) {
                // A location tag without a name takes the last segment of its path.
                tag.setName(Paths.getFileName(path));
            }

            MetaTag existence = api.getTags().get(tag.getName());
            if(null == existence) {
                tag.addPath(path);
                api.addTag(tag);
            }else{
                // An existing tag gains the path and takes this description only when it has none,
                // so the first description wins.
                existence.addPath(path);
                if(null == existence.getDescription()) {
                    existence.setDescription(tag.getDescription());
                }
            }
        }else{
            if(null != api.getTags().get(tag.getName())) {
                throw new IllegalStateException("Tag '" + tag.getName() + "' already exists!");
            }
            api.addTag(tag);
        }
    }
}
