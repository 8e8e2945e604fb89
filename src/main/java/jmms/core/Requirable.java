package jmms.core;

/**
 * A module object that is resolved again each time a script requires it.
 */
public interface Requirable {

    /**
     * Called on every require, so the returned object is not cached here.
     */
    Object require();

}
