/*
 * Turns a configured bean method into a partial-update handler. partialUpdate fills the method's
 * arguments through the inherited resolver, calls the inherited method on the inherited bean, and
 * turns whatever the method returns into an affected-row count.
 */
package jmms.engine.crud.update;

import java.util.HashMap;
import java.util.Map;

import jmms.core.model.MetaEntityUpdate;
import jmms.engine.comm.InvokeHandlerBase;

import leap.lang.convert.Converts;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.orm.mapping.Mappings;
import leap.web.api.orm.ModelExecutionContext;
import leap.web.api.orm.ModelUpdateExecutor;

public class InvokeUpdateHandler extends InvokeHandlerBase<MetaEntityUpdate> implements ModelUpdateExecutor.UpdateHandler {

    private static final Log log = LogFactory.get(InvokeUpdateHandler.class);

    @Override
    public int partialUpdate(ModelExecutionContext context, Object id, Map<String, Object> properties) {
        // The resolver receives each parameter p with its type t, and the checks run in order. A
        // ModelExecutionContext parameter wins even if it is named "id", and a parameter named
        // "id" gets the id before any Map or complex-type check.
        Object[] args = resolveArgs((p, t) -> {
            if (t.equals(ModelExecutionContext.class)) {
                return context;
            }

            if (p.getName().equals("id")) {
                return id;
            }

            if (Map.class.equals(t)) {
                return properties;
            }

            if (p.getTypeInfo().isComplexType()) {
                // The properties are copied first, so writing the id into the record leaves the
                // caller's map untouched.
                Map record = new HashMap(properties);
                Mappings.setId(context.getEntityMapping(), record, id);
                return Converts.convert(record, p.getType(), p.getGenericType());
            }

            return null;
        });

        Object result = method.invoke(bean, args);
        // Return values map to counts: void or null gives 1, true gives 1 and false gives 0, and a
        // Long 3 gives 3. Any other type is logged and gives -1.
        if (null == result) {
            return 1;
        }

        if (result instanceof Boolean) {
            return ((Boolean) result ? 1 : 0);
        }

        if (result instanceof Number) {
            return ((Number) result).intValue();
        }

        log.error("Invalid result value '{}'' of update handler method: {}", result, method);
        return -1;
    }
}
