/*
 * Settings bean for one client of the internal OAuth2 server: its id, secret and scope, where only
 * the secret is marked required.
 */
package jmms.engine.oauth2;

import leap.core.validation.annotations.Required;

public class OAuth2Client {

    protected String id;

    @Required
    protected String secret;

    protected String scope;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
