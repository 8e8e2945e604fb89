/*
 * Routes delete hooks to configured methods. "preDelete" is registered against
 * processDeleteOneOptions and "postDelete" against processDeleteOneResult. Each hook passes the id
 * both as an argument and in a map under the key "id".
 */
package jmms.engine.crud.delete;

import java.util.Set;

import jmms.core.model.MetaEntityDelete;
import jmms.engine.crud.comm.AbstractInvokeInterceptor;

import leap.lang.New;
import leap.web.api.mvc.params.DeleteOptions;
import leap.web.api.orm.ModelExecutionContext;

public class InvokeDeleteInterceptor extends AbstractInvokeInterceptor<MetaEntityDelete> implements DeleteInterceptor {

    @Override
    protected void registerInterceptions(Set<Interception> interceptions) {
        interceptions.add(new Interception("preDelete","processDeleteOneOptions"));
        interceptions.add(new Interception("postDelete", "processDeleteOneResult"));
    }

    @Override
    public boolean processDeleteOneOptions(ModelExecutionContext context, Object id, DeleteOptions options) {
        // The result of doInterception is ignored, and false is always returned.
        doInterception("preDelete", New.hashMap("id",id), context, id, options);
        return false;
    }

    @Override
    public Object processDeleteOneResult(ModelExecutionContext context, Object id, boolean result) {
        return doInterception("postDelete", New.hashMap("id", id), context, id, result);
    }
}
