/*
 * A bean reference that also owns the fixed list of accepted event names.
 */
package jmms.core.model;

public class MetaEntityOnEvent extends MetaBean {

    private static final String[] EVENTS = new String[]{
            "preCreate", "preCreateTrans", "postCreate", "postCreateTrans",
            "preUpdate", "preUpdateTrans", "postUpdate", "postUpdateTrans",
            "preDelete", "preDeleteTrans", "postDelete", "postDeleteTrans",
            "postFind", "postLoad", "postQuery"};

    /**
     * Scans all fifteen names ignoring case, so "POSTFIND" matches "postFind". A null argument
     * returns false because equalsIgnoreCase rejects null.
     */
    public static boolean isEventIgnoreCase(String event) {
        for(String e : EVENTS) {
            if(e.equalsIgnoreCase(event)) {
                return true;
            }
        }
        return false;
    }
}
