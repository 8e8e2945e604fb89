/*
 * Looks up one record by invoking the configured bean method and returns the method's result
 * unchanged. The context and query options are passed by exact type, the id goes to a parameter
 * named "id", and null goes to every other parameter.
 */
package jmms.engine.crud.find;

import jmms.core.model.MetaEntityFind;
import jmms.engine.comm.InvokeHandlerBase;

import leap.web.api.mvc.params.QueryOptionsBase;
import leap.web.api.orm.ModelExecutionContext;
import leap.web.api.orm.ModelQueryExecutor;

public class InvokeFindHandler extends InvokeHandlerBase<MetaEntityFind> implements ModelQueryExecutor.FindHandler {

    @Override
    public Object findOrNull(ModelExecutionContext context, Object id, QueryOptionsBase options) {
        Object[] args = resolveArgs((p, t) -> {
            if (t.equals(ModelExecutionContext.class)) {
                return context;
            } else if (t.equals(QueryOptionsBase.class)) {
                return options;
            } else if(p.getName().equals("id")){
                return id;
            }else{
                return null;
            }
        });
        return method.invoke(bean, args);
    }
}
