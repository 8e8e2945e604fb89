/*
 * Serves i18n messages from the API model's message sets, falling back to a wrapped MessageSource.
 * preCreateApi must run first: it compiles each set's values into EL composite expressions, files
 * them in a default map or a per-locale map, and initializes the optional provider. tryGetMessage
 * asks the provider, then the inherited CachableMessageSource lookup, for which the two overridden
 * getters supply the maps, then the wrapped source. getMessages builds a plain string map where
 * the provider wins, then the exact locale set, then its language set, then the default set.
 */
package jmms.engine.i18n;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jmms.core.ApiListener;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaMessageSet;

import leap.core.annotation.Inject;
import leap.core.el.EL;
import leap.core.el.ExpressionLanguage;
import leap.core.i18n.CachableMessageSource;
import leap.core.i18n.Message;
import leap.core.i18n.MessageSource;
import leap.lang.Locales;
import leap.orm.OrmContext;
import leap.web.route.Routes;

/**
 * The messages defined by JMMS model.
 */
public class JmmsMessageSourceImpl extends CachableMessageSource implements JmmsMessageSource, ApiListener {

    /**
     * Consulted last, and the only source used while api is still unset.
     */
    protected final MessageSource source;

    @Inject
    protected MessageProvider provider;

    @Inject
    protected ExpressionLanguage el;

    /**
     * Keyed as message key plus '_' plus the set's locale name as written, e.g. 'title' in set
     * 'zh_CN' becomes 'title_zh_CN'.
     */
    protected Map<String, Message> localeMessages;

    /**
     * Holds the set whose locale name is 'default', keyed by the bare message key.
     */
    protected Map<String, Message> defaultMessages;

    protected MetaApi api;

    public JmmsMessageSourceImpl(MessageSource source) {
        this.source = source;
    }

    @Override
    public void preCreateApi(MetaApi api, OrmContext oc, Routes routes) {
        this.api = api;

        this.localeMessages = new HashMap<>();
        this.defaultMessages = new HashMap<>();

        api.getMessageSets().values().forEach(ms -> {
            String localeName = ms.getLocale();
            // The 'default' set matches in any letter case and gets a null Locale.
            boolean isDefault = "default".equalsIgnoreCase(localeName);
            Locale locale = !isDefault ? Locales.forName(localeName) : null;

            ms.getMessages().forEach((k, m) -> {

                // Values are parsed into composite EL expressions once here rather than on each
                // lookup.
                Message message = new Message(ms.getSource(), locale, EL.createCompositeExpression(el, m.getValue()));
                if (isDefault) {
                    defaultMessages.put(k, message);
                } else {
                    // If two sets share a locale name, the later set's entry overwrites the
                    // earlier one.
                    localeMessages.put(k + "_" + localeName, message);
                }

            });
        });

        // The provider is optional; init runs only after both maps are built.
        if (null != provider) {
            provider.init(api);
        }
    }

    @Override
    public Map<String, String> getMessages(Locale locale) {
        // A null locale falls back to the inherited defaultLocale; if that is also null, only the
        // default set is read.
        if (null == locale) {
            locale = defaultLocale;
        }
        Map<String, String> map;
        // Provider entries go in first; each later pass adds only keys not yet present, so earlier
        // sources take precedence.
        if (null != provider) {
            map = provider.getMessages(locale);
        } else {
            map = new LinkedHashMap<>();
        }

        if (null != locale) {
            //en-US
            MetaMessageSet ms = api.getMessageSet(Locales.toName(locale));
            if (null != ms) {
                ms.getMessages().forEach((k, m) -> {
                    if (!map.containsKey(k)) {
                        map.put(k, m.getValue());
                    }
                });
            }
            //en
            ms = api.getMessageSet(locale.getLanguage());
            // Language-only set, e.g. 'en' for en_US, fills keys the exact-locale set lacked.
            if (null != ms) {
                ms.getMessages().forEach((k, m) -> {
                    if (!map.containsKey(k)) {
                        map.put(k, m.getValue());
                    }
                });
            }
        }
        //default
        MetaMessageSet ms = api.getMessageSet("default");
        if (null != ms) {
            ms.getMessages().forEach((k, m) -> {
                if (!map.containsKey(k)) {
                    map.put(k, m.getValue());
                }
            });
        }
        // Values are the raw message text, not evaluated EL.
        return map;
    }

    @Override
    public String tryGetMessage(Locale locale, String key, Map<String, Object> vars, Object... args) {
        // Before preCreateApi has run, every lookup goes straight to the wrapped source.
        if (null != api) {
            String message = null;

            if (null != provider) {
                message = provider.tryGetMessage(locale, key, vars, args);
            }

            if (null == message) {
                // Falls back to the model messages held in localeMessages and defaultMessages.
                message = super.tryGetMessage(locale, key, vars, args);
            }

            if (null != message) {
                return message;
            }
        }

        // Reached when api is unset or neither the provider nor the model had the key.
        return source.tryGetMessage(locale, key, vars, args);
    }

    @Override
    protected Message getLocaleMessage(String key) {
        // Null when no locale-specific set defines this key.
        return localeMessages.get(key);
    }

    @Override
    protected Message getDefaultMessage(String key) {
        return defaultMessages.get(key);
    }
}
