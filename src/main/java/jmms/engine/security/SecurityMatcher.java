package jmms.engine.security;

import java.util.Collection;

import jmms.core.match.SecurityMatchable;

/**
 * Tests a {@link SecurityMatchable} (access mode and scopes) against the current authentication.
 */
public interface SecurityMatcher {

    boolean match(SecurityMatchable matchable);

    /**
     * Returns the first item that matches, or null.
     */
    default <T extends SecurityMatchable> T match(Collection<T> items) {
        // Items are tried in the collection's order, so the first match wins; an empty collection
        // gives null.
        for (T item : items) {
            if (match(item)) {
                return item;
            }
        }
        return null;
    }
}
