package jmms.engine;

/**
 * An error raised while reading or processing a meta source; the source is a resource, a path or
 * the meta object that failed.
 */
public class SourceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * A resource, a path or a meta object; Utils.describe turns it into the text of the message.
     */
    private final Object source;

    public SourceException(String message, Object source) {
        super(message);
        this.source = source;
    }

    public SourceException(String message, Object source, Throwable cause) {
        super(message, cause);
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
