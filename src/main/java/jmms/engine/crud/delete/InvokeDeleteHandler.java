/*
 * Carries out a delete-one by invoking the configured bean method. The context and options are
 * passed by exact type, the id goes to a parameter named "id", and null goes to any other
 * parameter. The method's return value is then turned into an affected-row count.
 */
package jmms.engine.crud.delete;

import jmms.core.model.MetaEntityDelete;
import jmms.engine.comm.InvokeHandlerBase;

import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.web.api.mvc.params.DeleteOptions;
import leap.web.api.orm.ModelDeleteExecutor;
import leap.web.api.orm.ModelExecutionContext;

public class InvokeDeleteHandler extends InvokeHandlerBase<MetaEntityDelete> implements ModelDeleteExecutor.DeleteHandler{

    private static final Log log = LogFactory.get(InvokeDeleteHandler.class);

    @Override
    public int deleteOne(ModelExecutionContext context,Object id, DeleteOptions options) {
        Object[] args = resolveArgs((p, t) -> {
            if (t.equals(ModelExecutionContext.class)) {
                return context;
            } else if (t.equals(DeleteOptions.class)) {
                return options;
            } else if(p.getName().equals("id")){
                return id;
            }else{
                return null;
            }
        });
        Object result = method.invoke(bean, args);

        // Mapping of results: null becomes 1, true becomes 1, false becomes 0, and a Number
        // becomes its int value (3L gives 3). Any other type is logged and gives -1.
        if(null == result){
            return 1;
        }

        if(result instanceof Boolean){
            return ((Boolean) result) ? 1 : 0;
        }else if(result instanceof Number){
            return ((Number) result).intValue();
        }else{
            log.error("Invalid result value '{}'' of delete handler method : {}", result, method);
            return -1;
        }
    }
}
