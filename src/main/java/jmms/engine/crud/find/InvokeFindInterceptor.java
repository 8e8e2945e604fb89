/*
 * Routes find-one hooks. "preFind" goes to preQueryOne with the id and the criteria query.
 * "postFind" goes to processQueryOneRecord with the id and the loaded record. Both also pass the
 * id in a map under the key "id".
 */
package jmms.engine.crud.find;

import java.util.Set;

import jmms.core.model.MetaEntityFind;
import jmms.engine.crud.comm.AbstractInvokeInterceptor;

import leap.core.value.Record;
import leap.lang.New;
import leap.orm.query.CriteriaQuery;
import leap.web.api.orm.ModelExecutionContext;

public class InvokeFindInterceptor extends AbstractInvokeInterceptor<MetaEntityFind> implements FindInterceptor {

    @Override
    protected void registerInterceptions(Set<Interception> interceptions) {
        interceptions.add(new Interception("preFind","preQueryOne"));
        interceptions.add(new Interception("postFind", "processQueryOneRecord"));
    }

    @Override
    public boolean preQueryOne(ModelExecutionContext context, Object id, CriteriaQuery query) {
            // Only the side effects of the call matter here; the hook always returns false.
            doInterception("preFind", New.hashMap("id",id), context, id, query);
        return false;
    }

    @Override
    public Object processQueryOneRecord(ModelExecutionContext context, Object id, Record result) {
        return doInterception("postFind", New.hashMap("id",id), context, id, result);
    }
}
