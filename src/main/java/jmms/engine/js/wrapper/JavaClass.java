/*
 * Builds a table of JavaMember entries for one Java class, keyed by member name, which JavaObject
 * uses for script lookups. Public instance methods are grouped by name first, and then readable or
 * writable bean properties are attached. A method whose name matches a property is left out with a
 * warning, so the property takes that name.
 */
package jmms.engine.js.wrapper;

import java.util.HashMap;
import java.util.Map;

import leap.lang.beans.BeanProperty;
import leap.lang.beans.BeanType;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.reflect.ReflectMethod;

public class JavaClass {

    private static final Log log = LogFactory.get(JavaClass.class);

    private final Class<?>                cls;
    private final Map<String, JavaMember> members;

    public JavaClass(Class<?> cls) {
        this.cls = cls;
        // The table is filled here and never changed later, so lookups only read it after
        // construction.
        this.members = initMethods();
    }

    public String getClassName(){
        return cls.getName();
    }

    public boolean hasMember(String name) {
        return members.containsKey(name);
    }

    public JavaMember getMember(String name) {
        return members.get(name);
    }

    private Map<String, JavaMember> initMethods() {
        Map<String, JavaMember> map = new HashMap<>();
        BeanType bt = BeanType.of(cls);
        for(ReflectMethod m : bt.getReflectClass().getMethods()) {
            // Static and non-public methods are skipped, so scripts can reach only public instance
            // methods.
            if(m.isPublic() && !m.isStatic()) {
                String name = m.getName();
                // a property with the same name takes precedence over the method
                if(bt.hasProperty(name)) {
                    log.warn("Method '{}' conflict with property at '{}', ignore it", name, cls.getName());
                }else{
                    JavaMember member = map.get(name);
                    if(null == member) {
                        // All overloads of a name share one JavaMember, and JavaMember.add rejects
                        // two overloads with the same parameter count.
                        member = new JavaMember(cls, name);
                        map.put(name, member);
                    }

                    member.add(m);
                }
            }
        }

        // Methods that share a name with a property were skipped above, so the lookup here usually
        // finds no entry and creates a new member.
        for(BeanProperty bp : BeanType.of(cls).getProperties()) {
            if(bp.isReadable() || bp.isWritable()) {
                JavaMember member = map.get(bp.getName());
                if(null == member) {
                    member = new JavaMember(cls, bp.getName());
                    map.put(bp.getName(), member);
                }

                member.setProperty(bp);
            }
        }

        return map;
    }


}
