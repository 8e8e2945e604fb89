/*
 * Defines a per-operation attribute store keyed by strings, with typed helpers built on three
 * abstract methods. Class-keyed helpers use the class name as the key. List and map helpers append
 * "$list$" or "$map$" and a name, so a plain, a list and a map attribute for the same type never
 * share a key. It also carries an update strategy under which a task can be run.
 */
package jmms.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface Context {

    /**
     * EXTEND is the value isUpdateExtend tests for.
     */
    enum UpdateStrategy {
        DEFAULT,
        EXTEND
    }

    /**
     * Reads the attribute stored under the class's fully qualified name; the cast to T is
     * unchecked.
     */
    default <T> T getAttribute(Class<T> type){
        return getAttribute(type.getName());
    }

    default <T> void setAttribute(Class<T> type, T value) {
        setAttribute(type.getName(), value);
    }

    default <T> T removeAttribute(Class<T> type){
        return removeAttribute(type.getName());
    }

    /**
     * The empty name keys the default list, e.g. String gives "java.lang.String$list$".
     */
    default <T> List<T> getListAttribute(Class<T> type){
        return getListAttribute(type,"");
    }

    default <T> List<T> getOrCreateListAttribute(Class<T> type){
        return getOrCreateListAttribute(type,"");
    }

    default <T> void setListAttribute(Class<T> type, List<T> value){
        setListAttribute(type,"",value);
    }

    default <T> List<T> removeListAttribute(Class<T> type){
        return removeListAttribute(type,"");
    }

    default <T> List<T> getListAttribute(Class<T> type, String name){
        return getAttribute(type.getName() + "$list$" + name);
    }

    /**
     * Creates and stores an empty ArrayList on first use, so later calls return the same list and
     * additions are seen by every caller.
     */
    default <T> List<T> getOrCreateListAttribute(Class<T> type, String name){
        List<T> list = getAttribute(type.getName() + "$list$" + name);
        if(null == list){
            list = new ArrayList<>();
            setListAttribute(type, name, list);
        }
        return list;
    }

    default <T> void setListAttribute(Class<T> type, String name, List<T> value) {
        setAttribute(type.getName() + "$list$" + name, value);
    }

    default <T> List<T> removeListAttribute(Class<T> type, String name){
        return removeAttribute(type.getName() + "$list$" + name);
    }

    default <T> Map<String, T> getMapAttribute(Class<T> type){
        return getMapAttribute(type,"");
    }

    default <T> Map<String, T> getOrCreateMapAttribute(Class<T> type){
        return getOrCreateMapAttribute(type,"");
    }

    default <T> void setMapAttribute(Class<T> type, Map<String, T> value){
        setMapAttribute(type,"",value);
    }

    default <T> Map<String, T> removeMapAttribute(Class<T> type){
        return removeMapAttribute(type,"");
    }

    default <T> Map<String, T> getMapAttribute(Class<T> type, String name){
        return getAttribute(type.getName() + "$map$" + name);
    }

    /**
     * A LinkedHashMap is stored on first use, so entries stay in insertion order.
     */
    default <T> Map<String, T> getOrCreateMapAttribute(Class<T> type, String name){
        Map<String, T> map = getAttribute(type.getName() + "$map$" + name);
        if(null == map){
            map = new LinkedHashMap<>();
            setMapAttribute(type, name, map);
        }
        return map;
    }

    default <T> void setMapAttribute(Class<T> type, String name, Map<String, T> value) {
        setAttribute(type.getName() + "$map$" + name, value);
    }

    default <T> Map<String, T> removeMapAttribute(Class<T> type, String name){
        return removeAttribute(type.getName() + "$map$" + name);
    }

    <T> T getAttribute(String name);

    <T> void setAttribute(String name, T value);

    <T> T removeAttribute(String name);

    UpdateStrategy getUpdateStrategy();

    default boolean isUpdateExtend() {
        return UpdateStrategy.EXTEND == getUpdateStrategy();
    }

    void execWithUpdateStrategy(UpdateStrategy strategy, Runnable task);
}
