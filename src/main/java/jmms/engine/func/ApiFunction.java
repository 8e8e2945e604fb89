package jmms.engine.func;

import java.util.function.BiFunction;

import leap.web.action.ActionParams;

/**
 * Represent an Api function.
 */
public interface ApiFunction extends BiFunction<ApiFunctionContext, ActionParams, Object> {

    /**
     * Returns the information(meta-data) of this function .
     */
    default ApiFunctionInfo getInfo() {
        // Implementations without metadata may keep this default, so callers must accept a null
        // info.
        return null;
    }

}
