/*
 * Optional plug-in for JmmsMessageSourceImpl: init runs during API creation, and its answers take
 * precedence over model messages.
 */
package jmms.engine.i18n;

import java.util.Locale;
import java.util.Map;

import jmms.core.model.MetaApi;

/**
 * Provide custom messages.
 */
public interface MessageProvider {

    void init(MetaApi api);

    String tryGetMessage(Locale locale, String key, Map<String, Object> vars, Object[] args);

    Map<String, String> getMessages(Locale locale);
}
