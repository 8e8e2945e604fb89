package jmms.engine;

import jmms.core.MetaSource;
import jmms.core.model.MetaApi;

/**
 * Reads one kind of meta file from the source into the api.
 */
public interface MetaReader extends MetaProcessor {

    /**
     * Base readers are also run by the orm engine, which reads no api operations.
     */
    default boolean isBase() {
        return false;
    }

    /**
     * EngineBase passes its Config as the source.
     */
    void readMeta(MetaSource source, Context context, MetaApi api);
}
