/*
 * Keeps the message texts of one locale in an insertion-ordered map.
 */
package jmms.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The messages of one locale ("default", "en", "zh_CN", ...), by flattened key.
 */
public class MetaMessageSet extends MetaObj {

    protected String                   locale;
    protected Map<String, MetaMessage> messages = new LinkedHashMap<>();

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Map<String, MetaMessage> getMessages() {
        return messages;
    }

    /**
     * A second message under an existing key replaces the first but keeps that key's original
     * position in the map.
     */
    public void addMessage(String key, MetaMessage message) {
        messages.put(key, message);
    }
}
