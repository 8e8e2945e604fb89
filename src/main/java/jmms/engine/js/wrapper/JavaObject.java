/*
 * Presents a Java object to scripts as a plain "Object" and routes member reads and writes through
 * a JavaClass table. Reading a property returns its current value, and reading any other name
 * returns the callable JavaMember. Writes are accepted only for writable properties, after the
 * script value is converted to the property's type.
 */
package jmms.engine.js.wrapper;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

import jmms.engine.js.JsConvert;

import leap.lang.beans.BeanProperty;

public class JavaObject extends AbstractJSObject {
	
	private final Object     obj;
	private final JavaClass cls;
	
	public JavaObject(Object obj) {
	    // This builds a new member table on every call, while the two-argument constructor lets
	    // callers reuse one JavaClass for many objects of the same class.
	    this(obj, new JavaClass(obj.getClass()));
    }

	public JavaObject(Object obj, JavaClass cls) {
	    this.obj = obj;
	    this.cls = cls;
    }
	
	public Object getObject() {
		return obj;
	}

    public JavaClass getWrapperClass() {
	    return cls;
    }

    @Override
    public String getClassName() {
        // Reported to the script runtime as a plain Object, whatever the wrapped Java class is.
        return "Object";
    }

    @Override
    public boolean hasMember(String name) {
        return cls.hasMember(name);
    }

    @Override
	public Object getMember(String name) {
        JavaMember member = ensureGetMember(name);
        if(!member.isProperty()) {
            // A method comes back as the JavaMember itself, which the script then calls with this
            // wrapper as the receiver.
            return member;
        }else{
            return member.getProperty().getValue(obj);
        }
	}

    @Override
    public void setMember(String name, Object value) {
        JavaMember member = ensureGetMember(name);
        if(!member.isProperty()) {
            throw new IllegalStateException("Property '" + name + "' not exists at '" + cls.getClassName() + "'");
        }

        BeanProperty bp = member.getProperty();
        if(!bp.isWritable()) {
            throw new IllegalStateException("Property '" + name + "' is not writable at '" + cls.getClassName() + "'");
        }

        Object v = JsConvert.convert(value, bp.getType(), bp.getGenericType());
        bp.setValue(obj, v);
    }

    private JavaMember ensureGetMember(String name) {
        JavaMember member = cls.getMember(name);
        // An unknown name throws rather than giving undefined, so a script that misspells a member
        // fails at once.
        if(null == member) {
            throw new IllegalStateException("Method or property '" + name + "' not exists at '" + cls.getClassName() + "'");
        }
        return member;
    }
}
