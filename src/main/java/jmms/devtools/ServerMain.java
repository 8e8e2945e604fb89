/*
 * Starts an embedded Jetty server that hosts the Leap web app. start first swaps Leap's
 * parameter-name reader, then builds a servlet context with sessions, rooted at the working
 * directory. It registers the app bootstrap listener and the app filter on every request path,
 * then starts the server. main blocks on join until the server stops. The swapped-in reader takes
 * names from java.lang.reflect.Parameter and falls back to the ASM reader, which yields null
 * instead of throwing IllegalArgumentException.
 */
package jmms.devtools;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import leap.lang.Exceptions;
import leap.lang.reflect.ASMReflectMetadata;
import leap.lang.reflect.ReflectMetadata;
import leap.lang.reflect.Reflection;
import leap.web.AppBootstrap;
import leap.web.AppFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Serves the Leap app from an embedded Jetty on the port of the setting <code>server.port</code> (8080).
 */
public class ServerMain {

    public static void main(String[] args) throws Exception {
        // Integer.getInteger reads a system property, so the port is set with -Dserver.port. A
        // missing or non-numeric value gives 8080.
        start(Integer.getInteger("server.port", 8080)).join();
    }

    public static Server start(int port) throws Exception {
        // This must happen before server.start, because starting the context fires the bootstrap
        // listener.
        useParameterNames();

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setResourceBase(System.getProperty("user.dir"));
        context.addEventListener(new AppBootstrap());
        context.addFilter(new FilterHolder(new AppFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));

        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }

    /**
     * Leap's parameter-name reader rejects class files newer than Java 8 (the JDK's), so the names
     * come from java.lang.reflect.Parameter (compiled with -parameters) before it is asked.
     */
    public static void useParameterNames() {
        ReflectMetadata asm = new ASMReflectMetadata();
        try {
            // Overwrites Reflection's static metadata field through reflection, so later
            // parameter-name lookups made through Reflection reach the wrapper below.
            Field field = Reflection.class.getDeclaredField("metadata");
            field.setAccessible(true);
            field.set(null, new ReflectMetadata() {
                @Override
                public String[] getParameterNames(Method method) {
                    String[] names = names(method);
                    return null != names ? names : asmNames(() -> asm.getParameterNames(method));
                }

                @Override
                public String[] getParameterNames(Constructor<?> constructor) {
                    String[] names = names(constructor);
                    return null != names ? names : asmNames(() -> asm.getParameterNames(constructor));
                }
            });
        } catch (ReflectiveOperationException e) {
            throw Exceptions.uncheck(e);
        }
    }

    /**
     * Returns null as soon as any parameter has no stored name, e.g. a class compiled without
     * -parameters. The whole array then comes from ASM instead of mixing sources. A method with no
     * parameters yields an empty array.
     */
    private static String[] names(Executable executable) {
        Parameter[] params = executable.getParameters();
        String[] names = new String[params.length];
        for(int i=0;i<params.length;i++) {
            if(!params[i].isNamePresent()) {
                return null;
            }
            names[i] = params[i].getName();
        }
        return names;
    }

    private static String[] asmNames(java.util.function.Supplier<String[]> reader) {
        try {
            return reader.get();
        }catch (IllegalArgumentException e) {
            return null;
        }
    }
}
