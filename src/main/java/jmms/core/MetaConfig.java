package jmms.core;

/**
 * Global settings of the meta model, converted from the "jmms.meta.*" config.
 */
public class MetaConfig {

    /**
     * Starts as a default instance, so get() is never null unless set(null) is called.
     */
    private static volatile MetaConfig current = new MetaConfig();

    public static MetaConfig get() {
        return current;
    }

    public static void set(MetaConfig c) {
        current = c;
    }

}
