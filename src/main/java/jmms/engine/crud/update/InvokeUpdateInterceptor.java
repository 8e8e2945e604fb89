/*
 * Hooks bean methods into model updates. It registers a pre-update and a post-update interception
 * and runs each one with a map holding the id. The context and id are passed too, together with
 * either the properties or the affected count.
 */
package jmms.engine.crud.update;

import java.util.Map;
import java.util.Set;

import jmms.core.model.MetaEntityUpdate;
import jmms.engine.crud.comm.AbstractInvokeInterceptor;

import leap.lang.New;
import leap.web.api.orm.ModelExecutionContext;

public class InvokeUpdateInterceptor extends AbstractInvokeInterceptor<MetaEntityUpdate> implements UpdateInterceptor {

    @Override
    protected void registerInterceptions(Set<Interception> interceptions) {
        // Each Interception pairs a name used by doInterception with the interceptor callback it
        // belongs to.
        interceptions.add(new Interception("preUpdate", "preUpdateProperties"));
        interceptions.add(new Interception("postUpdate", "postUpdateProperties"));
    }

    @Override
    public boolean processUpdateProperties(ModelExecutionContext context, Object id, Map<String, Object> properties) {
        doInterception("preUpdate", New.hashMap("id", id), context, id, properties);
        // The pre-update interception's result is discarded, and false is returned regardless of
        // what it produced.
        return false;
    }

    @Override
    public Object postUpdateProperties(ModelExecutionContext context, Object id, int affected) {
        // The post-update result is passed back to the caller as is.
        return doInterception("postUpdate", New.hashMap("id", id), context, id, affected);
    }

}
