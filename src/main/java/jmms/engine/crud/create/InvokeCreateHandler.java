/*
 * Runs a create by calling a configured bean method instead of a default insert. resolveArgs fills
 * each parameter of method, in order, with one of four things: a framework object matched by exact
 * type, a same-named request parameter, or the request body converted into the parameter's type.
 * create then invokes bean with those values. When the method returns null, the id is read from
 * the body-bound entity through the entity mapping.
 */
package jmms.engine.crud.create;

import jmms.core.model.MetaEntityCreate;
import jmms.engine.comm.InvokeHandlerBase;

import leap.lang.convert.Converts;
import leap.lang.reflect.ReflectMethod;
import leap.lang.reflect.ReflectParameter;
import leap.orm.mapping.Mappings;
import leap.web.action.ActionContext;
import leap.web.action.ActionParams;
import leap.web.api.orm.ModelCreateExecutor;
import leap.web.api.orm.ModelExecutionContext;

public class InvokeCreateHandler extends InvokeHandlerBase<MetaEntityCreate> implements ModelCreateExecutor.CreateHandler {

    @Override
    public Object create(ModelExecutionContext context, ModelCreateExecutor.CreateParams params) {
        CreateArgs args = resolveArgs(context, params);

        Object result = method.invoke(bean, args.values);

        // A null result falls back to the id held in args.entity, which is the last complex or map
        // parameter bound from the request body.
        if(null == result){
            return Mappings.getId(context.getEntityMapping(),args.entity);
        }

        return result;
    }

    protected CreateArgs resolveArgs(ModelExecutionContext context, ModelCreateExecutor.CreateParams creation) {
        CreateArgs args = new CreateArgs(method);

        // Types are compared with equals, so a subclass or interface of the four framework types
        // does not match and is bound from the request instead. Any parameter that nothing matches
        // stays null.
        for (int i = 0; i < args.length(); i++) {
            ReflectParameter p = method.getParameters()[i];
            Class<?> t = p.getType();

            if (t.equals(ModelExecutionContext.class)) {
                args.set(i, context);
            } else if (t.equals(ModelCreateExecutor.CreateParams.class)) {
                args.set(i, creation);
            } else if (t.equals(ActionParams.class)) {
                args.set(i, context.getActionParams());
            } else if (t.equals(ActionContext.class)) {
                args.set(i, context.getActionContext());
            } else {
                //bind request params
                ActionParams params = context.getActionParams();
                if (null != params && params.contains(p.getName())) {
                    args.set(i, Converts.convert(params.get(p.getName()), p.getType(), p.getGenericType()));
                }

                //bind request entity properties.
                if (p.getTypeInfo().isComplexType() || p.getTypeInfo().isMap()) {
                    Object entity = Converts.convert(creation.getCombinedProperties(), p.getType(), p.getGenericType());
                    args.set(i, entity);
                    args.entity = entity;
                }
            }
        }

        return args;
    }

    protected static class CreateArgs {
        /**
         * One slot per parameter of method, in declaration order; slots that are never set remain
         * null.
         */
        protected Object[] values;
        protected Object entity;

        public CreateArgs(ReflectMethod method) {
            this.values = new Object[method.getParameters().length];
        }

        public int length() {
            return values.length;
        }

        public void set(int i, Object val) {
            values[i] = val;
        }
    }
}
