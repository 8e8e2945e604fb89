package jmms.engine;

import jmms.core.model.MetaApi;
import jmms.engine.support.ConfigSupport;

import leap.core.annotation.Inject;

/**
 * Reads the meta files of the app directory into a MetaApi through the MetaReader beans.
 */
public abstract class EngineBase {

    @Inject
    protected ConfigSupport configSupport;

    @Inject
    protected Config        cfg;

    /**
     * Every reader is called in the order of this array.
     */
    @Inject
    protected MetaReader[]  readers;

    /**
     * Runs only the base readers (entities, sqls, messages, domains...).
     */
    protected void readMetaBase(Context context, MetaApi api) {
        // The same order is kept inside the base group and inside the other group.
        for(MetaReader reader : readers) {
            if(reader.isBase()) {
                reader.readMeta(cfg, context, api);
            }
        }
    }

    /**
     * Runs the base readers first, then the others, so these see the entities.
     */
    protected void readMeta(Context context, MetaApi api) {
        readMetaBase(context, api);
        for(MetaReader reader : readers) {
            if(!reader.isBase()) {
                reader.readMeta(cfg, context, api);
            }
        }
    }

    /**
     * Every postProcess first, then every completeProcess.
     */
    protected void processApi(Context context, MetaApi api) {
        // Every postProcess finishes before any completeProcess, so the completion pass sees the
        // post-processing of all readers.
        for(MetaReader reader : readers) {
            reader.postProcess(context, api);
        }
        for(MetaReader reader : readers) {
            reader.completeProcess(context, api);
        }
    }
}
