package jmms.engine.security;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jmms.core.model.MetaSecurity;

import leap.core.security.SimpleSecurity;
import leap.lang.Collections2;

public final class SecurityUtils {

    /**
     * One security for the user and one for the client, each only if enabled.
     */
    public static SimpleSecurity[] toSimpleSecurities(MetaSecurity security) {
        // At most two entries, one for the user and one for the client; if neither is enabled the
        // result is empty.
        List<SimpleSecurity> list = new ArrayList<>(2);
        if (security.isUserEnabled()) {
            list.add(new SimpleSecurity(true, false, security.getUserScopes(), null));
        }
        if (security.isClientEnabled()) {
            list.add(new SimpleSecurity(false, true, security.getClientScopes(), null));
        }
        return list.toArray(new SimpleSecurity[0]);
    }

    /**
     * The union of both arrays in order, either may be null.
     */
    public static String[] mergePermissions(String[] current, String[] add) {
        // Keeps the first occurrence and drops duplicates, e.g. [a, b] with [b, c] gives [a, b,
        // c].
        Set<String> set = new LinkedHashSet<>();
        Collections2.addAll(set, current);
        Collections2.addAll(set, add);
        return set.toArray(new String[0]);
    }

    private SecurityUtils() {

    }
}
