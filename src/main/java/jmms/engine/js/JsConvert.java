/*
 * Converts values coming out of the Nashorn engine into plain Java values. Script objects become
 * LinkedHashMaps, Number objects BigDecimal, arrays Lists, dates java.util.Date and regular
 * expressions their string form. Functions become a functional type when one is given. Java Maps,
 * Lists and Object arrays are walked recursively, and their script-valued elements are replaced in
 * place. The three-argument convert then passes the result to Converts.convert for the requested
 * Java type and generic type.
 */
package jmms.engine.js;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.api.scripting.ScriptUtils;
import org.openjdk.nashorn.internal.runtime.Context;
import org.openjdk.nashorn.internal.runtime.ScriptFunction;

import leap.lang.convert.Converts;

public class JsConvert {

    /**
     * ScriptFunction values bypass the mirror path and go straight to ScriptUtils.convert for
     * type; all other values are first normalised with type as the target, then coerced by
     * Converts.
     */
    public static Object convert(Object arg,Class<?> type, Type genericType) {
        if(null == arg) {
            return null;
        }
        if(arg instanceof ScriptFunction) {
            return convertFunction(arg, type);
        }

        Object v = convert(arg, type);
        return Converts.convert(v, type, genericType);
    }

    private static Object convertFunction(Object arg, Class<?> functionalType) {
        return ScriptUtils.convert(arg, functionalType);
    }

    /**
     * No target type is passed, so a Function mirror is returned unchanged instead of being
     * adapted.
     */
    public static Object convert(Object arg) {
        return null == arg ? null : convert(arg,null);
    }

    private static Object convert(Object arg, Class<?> targetType) {
        ScriptObjectMirror mirror = null;

        if(arg instanceof ScriptObjectMirror) {
            mirror = (ScriptObjectMirror)arg;
        }else {

            // The caller's own Map is modified and returned; a value is put back only when
            // conversion produced a different object, and null values stay as they are.
            if(arg instanceof Map) {
                Map map = (Map)arg;
                for(Object key : map.keySet()) {
                    Object val = map.get(key);
                    if(null != val) {
                        Object converted = convert(val, null);
                        if(converted != val) {
                            map.put(key, converted);
                        }
                    }
                }
                return arg;
            }

            if(arg instanceof List) {
                List list = (List)arg;
                for(int i=0;i<list.size();i++) {
                    Object item = list.get(i);
                    if(null != item) {
                        Object converted = convert(item, null);
                        if(item != converted) {
                            list.set(i,converted);
                        }
                    }
                }
                return arg;
            }

            if(arg instanceof Object[]) {
                Object[] array = (Object[])arg;
                for(int i=0;i<array.length;i++) {
                    Object item = array[i];
                    if(null != item) {
                        Object converted = convert(item, null);
                        if(item != converted) {
                            array[i] = converted;
                        }
                    }
                }
                return arg;
            }

            // Other objects are wrapped against the current global; only script objects come back
            // as a mirror, and anything else falls through to the final return unchanged.
            Object wrap = ScriptObjectMirror.wrap(arg, Context.getGlobal());
            if(wrap instanceof ScriptObjectMirror) {
                mirror = (ScriptObjectMirror)wrap;
            }
        }

        if(null != mirror) {
            String className = mirror.getClassName();

            // Only an exact class name of "Object" becomes a map; other script objects reach the
            // last branch, which returns the original arg, not the mirror.
            if(className.equals("Object")) {
                return toMap(mirror);
            }else if(className.equals("Number")) {
                return toDecimal(mirror);
            }else if(mirror.isArray()) {
                return toArray(mirror);
            }else if(className.equals("Date")) {
                return toDate(mirror);
            }else if(className.equals("RegExp")){
                return toPatternString(mirror);
            }else if(className.equals("Function") && null != targetType) {
                return convertFunction(arg, targetType);
            }else {
                return arg;
            }
        }

        return arg;
    }

    private static Map toMap(ScriptObjectMirror mirror) {
        Map map = new LinkedHashMap<>();
        mirror.forEach((k,v) -> {
            // The LinkedHashMap keeps the mirror's property order, and each value is converted
            // recursively.
            map.put(k, convert(v));
        });
        return map;
    }

    /**
     * Built from the number's script text, so 0.1 stays 0.1 and not the exact binary value of the
     * double.
     */
    private static BigDecimal toDecimal(ScriptObjectMirror mirror) {
        return new BigDecimal(mirror.to(String.class));
    }

    /**
     * Elements are converted as map values are.
     */
    private static Object toArray(ScriptObjectMirror mirror) {
        // The values are copied into a new ArrayList, which convert then walks as a List, so the
        // result is mutable and separate from the script array.
        return convert(new ArrayList<>(mirror.values()));
    }

    private static Date toDate(ScriptObjectMirror mirror) {
        // toNumber gives the script Date's millisecond time value; the cast drops any fraction.
        return new Date((long)mirror.toNumber());
    }

    private static String toPatternString(ScriptObjectMirror mirror) {
        return mirror.to(String.class);
    }

}
