/*
 * Hooks to adjust an entity after it is read and when processing completes; both default to doing
 * nothing.
 */
package jmms.engine.reader;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.engine.Context;

public interface EntityDefProcessor {
	default void postProcess(Context context, MetaApi api, MetaEntity entity) {

    }
	
	default void completeProcess(Context context, MetaApi api, MetaEntity entity) {

    }
}
