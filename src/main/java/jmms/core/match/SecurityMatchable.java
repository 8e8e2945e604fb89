package jmms.core.match;

import java.util.Comparator;

import leap.lang.Strings;

/**
 * A rule that applies only to the given access mode and scopes. Empty means any.
 */
public interface SecurityMatchable {

    /**
     * Most specific first: rules with both an access mode and scopes, then those with one of
     * them, then those with neither. The order within a group is kept.
     */
    Comparator<SecurityMatchable> SORT_COMPARATOR = Comparator.comparingInt(m -> {
        int n = 0;
        if(!Strings.isEmpty(m.getAccessMode())) {
            n++;
        }
        // A null or empty scopes array counts as no scopes.
        if(null != m.getScopes() && m.getScopes().length > 0) {
            n++;
        }
        // Negated so that more specific rules sort first: mode and scopes give -2, ahead of -1 and
        // 0.
        return -n;
    });

    String getAccessMode();

    String[] getScopes();

}
