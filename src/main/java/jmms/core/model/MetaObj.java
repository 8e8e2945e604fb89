/*
 * Base of the meta objects, recording where each came from as a source string and a resource. It
 * also offers a static helper that copies same-named field properties from one bean to another.
 */
package jmms.core.model;

import leap.lang.Arrays2;
import leap.lang.Objects2;
import leap.lang.beans.BeanProperty;
import leap.lang.beans.BeanType;
import leap.lang.resource.Resource;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetaObj {

    /**
     * Copies each non-empty field property of from to the same-named property of to. With override false only
     * empty properties of to are filled, with override true maps are merged. A false primitive boolean counts as
     * empty.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static void copyProperties(Object from, Object to, boolean override, String... excludes) {
        BeanType ft = BeanType.of(from.getClass());
        for(BeanProperty tp : BeanType.of(to.getClass()).getProperties()) {
            // Only writable properties backed by a field are copied; any name listed in excludes
            // is skipped.
            if(!tp.isField() || !tp.isWritable() || Arrays2.contains(excludes, tp.getName())) {
                continue;
            }
            BeanProperty fp = ft.tryGetProperty(tp.getName());
            // The source needs a field property of the same name whose type is assignable to the
            // target's, e.g. an Integer source can fill a Number target but not the reverse.
            if(null == fp || !fp.isField() || !tp.getType().isAssignableFrom(fp.getType())) {
                continue;
            }
            Object v = fp.getRawValue(from);
            if(isEmpty(fp, v)) {
                continue;
            }
            Object old = tp.getRawValue(to);
            // An empty target property is filled whatever override says.
            if(isEmpty(tp, old)) {
                tp.setValue(to, v);
            }else if(override) {
                if(old instanceof Map && v instanceof Map) {
                    // Builds a new map rather than changing old, so the target's previous map
                    // object is left as it was; on a shared key the source wins, e.g. {a:1} with
                    // {a:2,b:3} gives {a:2,b:3}.
                    Map map = new LinkedHashMap((Map)old);
                    map.putAll((Map)v);
                    v = map;
                }
                tp.setValue(to, v);
            }
        }
    }

    private static boolean isEmpty(BeanProperty p, Object v) {
        // The false check applies only to primitive boolean properties, whose raw value arrives
        // boxed as a Boolean.
        return Objects2.isEmpty(v) || (p.getType() == boolean.class && !((Boolean)v));
    }

    protected String   source;
    protected Resource resource;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }
}
