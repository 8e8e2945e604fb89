/*
 * Resolves the current client principal for this variable. The security context supplies it when
 * there is one. A single shared principal with id "anonymous" stands in when the context or its
 * client is missing.
 */
package jmms.core.variables;

import leap.core.security.ClientPrincipal;
import leap.core.security.SecurityContext;
import leap.core.variable.Variable;

/**
 * The current client, or {@link #ANONYMOUS} when there is none.
 */
public class ClientVariable implements Variable {

    public static final ClientPrincipal ANONYMOUS = new AnonymousClient();

    @Override
    public Object getValue() {
        SecurityContext sc = SecurityContext.tryGetCurrent();

        // A missing security context is treated the same as a context that has no client.
        ClientPrincipal client = null == sc ? null : sc.getClient();

        return null == client ? ANONYMOUS : client;
    }

    private static final class AnonymousClient implements ClientPrincipal {

        private static final long serialVersionUID = 1L;

        @Override
        public Object getId() {
            return "anonymous";
        }

        @Override
        public boolean isAnonymous() {
            return true;
        }
    }
}
