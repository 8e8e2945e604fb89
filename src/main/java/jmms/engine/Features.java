package jmms.engine;

import java.util.Map;

import leap.lang.Strings;

/**
 * The optional features enabled by the "features" property of the app config, e.g.
 * "features": "oauth2,report". Each enabled feature adds its own config file (config.oauth2.json).
 */
public class Features {

    private static final String PROPERTY = "features";

    /**
     * Null until init runs.
     */
    private String[] enables;

    public Features init(Map<String, String> props) {
        // Names may be separated by commas or whitespace, so "oauth2, report" gives two features.
        enables = Strings.splitCommaOrWhitespaces(props.get(PROPERTY));
        return this;
    }

    public String[] enables() {
        return enables;
    }
}
