/*
 * Lets scripts call one member name of a Java class, which holds either a bean property or a set
 * of public overloads keyed by parameter count. A call picks the overload by argument count, or
 * falls back to the next larger one and pads it with trailing nulls. It then converts each
 * argument to the parameter's Java type and invokes the method on the object unwrapped from a
 * JavaObject.
 */
package jmms.engine.js.wrapper;

import java.util.HashMap;
import java.util.Map;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

import jmms.engine.js.JsConvert;

import leap.lang.beans.BeanProperty;
import leap.lang.reflect.ReflectMethod;
import leap.lang.reflect.ReflectParameter;

public class JavaMember extends AbstractJSObject {

    private final Class<?>                 cls;
    private final String                   name;
	/**
	 * Holds at most one method per parameter count, because overloads are told apart only by how
	 * many parameters they take.
	 */
	private final Map<Integer,ReflectMethod> methods = new HashMap<>();

	/**
	 * The largest parameter count seen so far, which bounds the fallback search in call.
	 */
	private int            maxArgs;
	private BeanProperty property;

	public JavaMember(Class<?> declaringClass,String name) {
	    this.cls  = declaringClass;
	    this.name = name;
	}

	void add(ReflectMethod method) {
		Integer size = method.getParameters().length;
		if(methods.containsKey(size)) {
		    throw new IllegalStateException("Found duplicated method '" + method.getName() + "' with " + size + " args at '" + cls.getName() + "'");
        }

		if(size > maxArgs) {
		    this.maxArgs = size;
        }

		methods.put(size, method);
	}

	boolean isProperty() {
	    return null != property;
    }

    BeanProperty getProperty() {
        return property;
    }

    void setProperty(BeanProperty property) {
	    this.property = property;
    }

    @Override
	public Object call(Object thiz, Object... args) {
		ReflectMethod method = methods.get(args.length);
		if(null == method) {
		    // fall back to the next overload with more parameters, padding missing args with null
		    int size = args.length + 1;
		    while(size <= maxArgs) {
                method = methods.get(size);
                if(null == method) {
                    size++;
                }else {
                    // For example, with overloads of 1 and 3 parameters, a call with 2 arguments
                    // finds nothing at 2, tries 3, and passes the two arguments plus a trailing
                    // null.
                    Object[] newArgs = new Object[size];
                    for(int i=0;i<args.length;i++) {
                        newArgs[i] = args[i];
                    }
                    args = newArgs;
                    break;
                }
            }

            if(null == method) {
                // args is replaced only when a match is found, so the message reports the caller's
                // original argument count.
                throw new IllegalStateException("No method '" + name + "' with " + args.length + " args at '" + cls.getName() + "'");
            }
		}
		
		// thiz must be the JavaObject this member was fetched from, and any other receiver fails
		// the cast.
		Object object = ((JavaObject) thiz).getObject();
		
		if(args.length == 0) {
			// With no arguments there is nothing to convert, so the method is invoked directly.
			return method.invoke(object, args);
		}
		
		Object[] cargs = new Object[args.length];
		
		for(int i=0;i<cargs.length;i++){
			ReflectParameter p = method.getParameters()[i];
			// Each argument, padded nulls included, is converted using the declared and generic
			// parameter types at the same position.
			cargs[i] = JsConvert.convert(args[i],p.getType(),p.getGenericType());
		}
		
		return method.invoke(object,cargs);
	}
}
