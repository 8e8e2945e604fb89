/*
 * Forwards create hooks to configured methods. The "preCreate" and "postCreate" interceptions are
 * registered against preCreateRecord and postCreateRecord. Each hook calls doInterception with an
 * empty extra-value map and its own arguments.
 */
package jmms.engine.crud.create;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import jmms.core.model.MetaEntityCreate;
import jmms.engine.crud.comm.AbstractInvokeInterceptor;

import leap.core.value.Record;
import leap.web.api.orm.ModelExecutionContext;

public class InvokeCreateInterceptor extends AbstractInvokeInterceptor<MetaEntityCreate> implements CreateInterceptor {

    @Override
    protected void registerInterceptions(Set<Interception> interceptions) {
        interceptions.add(new Interception("preCreate","preCreateRecord"));
        interceptions.add(new Interception("postCreate", "postCreateRecord"));
    }

    @Override
    public boolean preCreateRecord(ModelExecutionContext context, Map<String, Object> record) {
        // The result of doInterception is dropped, and this hook always returns false.
        doInterception("preCreate", Collections.emptyMap(), context, record);
        return false;
    }

    @Override
    public Object postCreateRecord(ModelExecutionContext context, Object id, Record result) {
        return doInterception("postCreate", Collections.emptyMap(), context, id, result);
    }
}
