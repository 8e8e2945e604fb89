/*
 * A MessageSource that also returns a key-to-text map for one locale.
 */
package jmms.engine.i18n;

import java.util.Locale;
import java.util.Map;

import leap.core.i18n.MessageSource;

public interface JmmsMessageSource extends MessageSource {

    Map<String, String> getMessages(Locale locale);
}
