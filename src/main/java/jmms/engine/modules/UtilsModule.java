/*
 * Small helpers for script code: JSON serialization, new ordered maps and lists, and array or
 * collection conversions.
 */
package jmms.engine.modules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import leap.lang.Arrays2;
import leap.lang.New;
import leap.lang.json.JSON;

public class UtilsModule {

    public String json(Object o) {
        return JSON.stringify(o);
    }

    @SuppressWarnings("rawtypes")
    public Map newMap(){
        // LinkedHashMap keeps insertion order, so keys serialize in the order they were put.
        return new LinkedHashMap<>();
    }

    @SuppressWarnings("rawtypes")
    public List newList(){
        return new ArrayList<>();
    }

    public List<Object> arrayToList(Object[] a){
        return New.arrayList(a);
    }

    /**
     * Collects one key's value from each map; a null collection gives an empty array, and maps
     * lacking the key give null, e.g. [{id:1},{name:x}] with "id" gives [1, null].
     */
    public Object[] mapToArray(Collection<? extends Map> c, String key){
        if(null == c){
            return Arrays2.EMPTY_OBJECT_ARRAY;
        }
        return c.stream().map(m -> m.get(key)).toArray();
    }

}
