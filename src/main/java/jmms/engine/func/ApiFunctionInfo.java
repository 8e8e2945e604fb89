package jmms.engine.func;

/**
 * Represent the information(meta-data) of an {@link ApiFunction}.
 */
public interface ApiFunctionInfo {

    /**
     * Returns the name of this function.
     */
    default String getName() {
        // Default is null, so a caller must not assume a name exists.
        return null;
    }

    /**
     * Returns the argument names accept by this function.
     */
    default String[] getArgs() {
        // Null here means the argument names are unknown, not that there are none.
        return null;
    }
}
