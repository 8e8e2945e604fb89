/*
 * Settings bean for the internal OAuth2 server: the enabled and ssl flags, which default to false,
 * the token lifetime, and the clients.
 */
package jmms.engine.oauth2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The "oauth2.internal.*" config of the internal OAuth2 server.
 */
public class OAuth2ServerConfig {

    protected boolean enabled;
    protected boolean ssl;
    /**
     * When unset, an access token lives 3600 seconds, that is one hour.
     */
    protected int     expires = 3600;

    /**
     * Keyed by client id.
     */
    protected Map<String, OAuth2Client> clients = new LinkedHashMap<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    /**
     * Seconds an access token lives.
     */
    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    /**
     * Clients are kept in the order they were added.
     */
    public Map<String, OAuth2Client> getClients() {
        return clients;
    }

    public void setClients(Map<String, OAuth2Client> clients) {
        this.clients = clients;
    }
}
