package jmms.engine;

import jmms.core.model.MetaApi;

/**
 * The passes that run after all meta sources are read: every postProcess first, then every
 * completeProcess.
 */
public interface MetaProcessor {

    /**
     * No-op by default, so a reader overrides only the passes it needs.
     */
    default void postProcess(Context context, MetaApi api) {

    }

    default void completeProcess(Context context, MetaApi api) {

    }
}
