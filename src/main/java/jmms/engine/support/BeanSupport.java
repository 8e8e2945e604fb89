/*
 * Supplies a Dao to the bean container, both by type lookup and by injection into fields typed Dao
 * or Dyna<Dao>. The supplied object is one shared DynaDao whose DaoGetter resolves the real Dao on
 * each access. It uses the current Api's OrmContext, or falls back to the current OrmRuntime, so
 * one injected reference follows whichever api is active on the calling thread.
 */
package jmms.engine.support;

import java.lang.annotation.Annotation;

import jmms.core.Api;
import jmms.engine.orm.OrmRuntime;

import leap.core.BeanFactorySupport;
import leap.core.annotation.Inject;
import leap.core.ioc.BeanDefinition;
import leap.core.ioc.BeanInjector;
import leap.lang.Dyna;
import leap.lang.Out;
import leap.lang.Strings;
import leap.lang.Types;
import leap.lang.beans.BeanException;
import leap.lang.reflect.ReflectValued;
import leap.orm.OrmContext;
import leap.orm.dao.Dao;
import leap.orm.dyna.DynaDao;

public class BeanSupport implements BeanFactorySupport,BeanInjector {

    /**
     * One instance is shared by every caller; it holds no Dao itself and asks DaoGetter for one on
     * each use.
     */
    static Dao dao = new DynaDao(new DaoGetter());

    @SuppressWarnings("unchecked")
    public <T> T tryGetBean(Class<T> type) throws BeanException {
        if(type.equals(Dao.class)) {
            return (T)dao;
        }
        return null;
    }

    @Override
    public boolean resolveInjectValue(BeanDefinition beanDefinition, Object bean, ReflectValued valued, Annotation inject, Out<Object> out) {

        // Only targets typed Dao or Dyna are handled; returning false leaves all other injections
        // to the container.
        if (!valued.getType().equals(Dyna.class)  && !valued.getType().equals(Dao.class)) {
            return false;
        }

        // A named @Inject asks for a specific bean, so it is left to the container instead of
        // getting the shared dao.
        if (inject instanceof Inject) {
            if(!Strings.isEmpty(Strings.firstNotEmpty(((Inject)inject).name(),
                    ((Inject)inject).value()))) {
                return false;
            }
        }
        // A bean definition with a name also defers to the container.
        if(null != beanDefinition && !Strings.isEmpty(beanDefinition.getName())){
            return false;
        }

        if (valued.getType().equals(Dao.class)){
            out.set(dao);
            return true;
        }

        // For a Dyna target, exactly one generic type argument is needed, and it must be Dao. A
        // raw Dyna or Dyna<String> gets nothing.
        Class<?> types[] = Types.getActualTypeArguments(valued.getGenericType());
        if (types.length != 1) {
            return false;
        }

        Class<?> type = types[0];
        if (type.equals(Dao.class)){
            out.set(dao);
            return true;
        }

        return false;
    }

    static final class DaoGetter implements Dyna {

        @Override
        public Object get() {
            //1 Api Current
            Api api = Api.current();
            // An active Api takes priority over an OrmRuntime. An Api without an OrmContext fails
            // here rather than falling back to the runtime.
            if(null != api) {
                OrmContext context = api.getOrmContext();
                if(null == context) {
                    throw new IllegalStateException("Can't access dao, no dataSource has been configured");
                }
                return context.getDao();
            }
            //2 Restd operation delegation
            OrmRuntime runtime = OrmRuntime.current();
            if(null != runtime){
                return runtime.getContext().getDao();
            }
            throw new IllegalStateException("The api not deployed, can't get Dao instance");
        }
    }
}
