/*
 * Base for invoke handlers that bind a configured bean method to one of several named interception
 * points registered by a subclass. postInitConfiguration picks the point matching the method's
 * name, and doInterception later invokes the method only when called with that point's name.
 * Arguments come either from the point's own supplier or from resolution by parameter name and
 * then by type. Setup must run before doInterception, which reads the chosen interception without
 * a null check.
 */
package jmms.engine.crud.comm;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaBean;
import jmms.core.model.MetaEntityOpBase;
import jmms.engine.comm.InvokeConfig;
import jmms.engine.comm.InvokeHandlerBase;

import leap.lang.Arrays2;

public abstract class AbstractInvokeInterceptor<O extends MetaEntityOpBase> extends InvokeHandlerBase<O> {

    /**
     * One interception point: its name, aliases also matched against the method name, and an
     * optional supplier that replaces per-parameter argument resolution.
     */
    protected static class Interception {
        private final String name;
        private final String[] aliases;
        private final Supplier<Object[]> argsResolver;

        public Interception(String name) {
            this(name, Arrays2.EMPTY_STRING_ARRAY, null);
        }

        public Interception(String name, String... aliases) {
            this(name, aliases, null);
        }

        public Interception(String name, String[] aliases, Supplier<Object[]> argsResolver) {
            this.name = name;
            this.aliases = aliases;
            this.argsResolver = argsResolver;
        }
    }

    /**
     * Insertion order is kept, so in each matching pass the earliest registered point wins.
     */
    private final Set<Interception> interceptions = new LinkedHashSet<>();

    private Interception interception;

    /**
     * Matching runs in four passes, each only if the previous found nothing: exact name, exact
     * alias, name prefix, alias prefix. With "preUpdate" registered and a method named
     * preUpdateOrder, only the third pass matches and selects preUpdate; with no match at all,
     * setup fails.
     */
    @Override
    protected void postInitConfiguration(MetaApi api, O owner, MetaBean meta, InvokeConfig config) {
        registerInterceptions(interceptions);

        for (Interception item : interceptions) {
            if (item.name.equals(method.getName())) {
                interception = item;
                break;
            }
        }

        if (null == interception) {
            for (Interception item : interceptions) {
                for (String alias : item.aliases) {
                    if (alias.equals(method.getName())) {
                        interception = item;
                        break;
                    }
                }
                if (null != interception) {
                    break;
                }
            }
        }

        if (null == interception) {
            for (Interception item : interceptions) {
                if (method.getName().startsWith(item.name)) {
                    interception = item;
                    break;
                }
            }
        }

        if (null == interception) {
            for (Interception item : interceptions) {
                for (String alias : item.aliases) {
                    if (method.getName().startsWith(alias)) {
                        interception = item;
                        break;
                    }
                }
                if (null != interception) {
                    break;
                }
            }
        }

        if (null == interception) {
            throw new IllegalStateException("The interception method '" + method.getName() + "' not supported now");
        }
    }

    /**
     * Returns null without invoking when name is not the chosen point, so callers may offer every
     * point. A parameter takes the value under its name in nvs if that key exists (even when the
     * value is null), else the first non-null val whose class fits the parameter type, else null.
     * A Map parameter absent from nvs receives, for example, a HashMap passed in vals.
     */
    protected Object doInterception(String name, Map<String, Object> nvs, Object... vals) {
        if (!interception.name.equals(name)) {
            return null;
        }

        Object[] args;
        if (null == interception.argsResolver) {
            args = resolveArgs((param, type) -> {
                if (nvs.containsKey(param.getName())) {
                    return nvs.get(param.getName());
                }

                for (Object v : vals) {
                    if (null != v && type.isAssignableFrom(v.getClass())) {
                        return v;
                    }
                }

                return null;
            });
        } else {
            args = interception.argsResolver.get();
        }

        return method.invoke(bean, args);
    }

    /**
     * Subclasses add every point they support; called once during configuration, before matching.
     */
    protected abstract void registerInterceptions( Set<Interception> interceptions);
}
