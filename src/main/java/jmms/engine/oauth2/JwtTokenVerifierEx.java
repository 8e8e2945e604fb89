/*
 * Verifies bearer tokens with the inherited JWT check, the in-process OAuth2Server, or both.
 * Without a server, only the parent check runs. In internal-only mode, only the server's RSA
 * verifier is used. Otherwise the parent check runs first and the server is the fallback, and the
 * parent's exception is rethrown if the fallback also fails. update() must supply the server and
 * config before the internal path can work.
 */
package jmms.engine.oauth2;

import java.util.Map;

import leap.core.security.token.TokenVerifyException;
import leap.oauth2.webapp.OAuth2Config;
import leap.oauth2.webapp.token.SimpleTokenInfo;
import leap.oauth2.webapp.token.Token;
import leap.oauth2.webapp.token.TokenInfo;
import leap.oauth2.webapp.token.jwt.JwtTokenVerifier;

public class JwtTokenVerifierEx extends JwtTokenVerifier {

    protected OAuth2Config  config;
    protected OAuth2Server  server;
    /**
     * Lazily computed by isInternalOnly(); null means not yet decided.
     */
    protected Boolean       internalOnly;

    public void update(OAuth2Server server, OAuth2Config config) {
        this.server = server;
        this.config = config;
    }

    @Override
    public TokenInfo verifyToken(Token token) throws TokenVerifyException {
        if(null == server) {
            return super.verifyToken(token);
        }

        if(isInternalOnly()) {
            return verifyTokenInternal(token);
        }else {
            try{
                return super.verifyToken(token);
            }catch (TokenVerifyException e) {
                // A null result means the internal check was disabled or rejected the token, so
                // the original parent exception is the one reported.
                TokenInfo ti = verifyTokenInternal(token);
                if(null != ti) {
                    return ti;
                }
                throw e;
            }
        }
    }

    protected TokenInfo verifyTokenInternal(Token token) {
        if(null != server && server.isEnabled()) {
            return doVerifyToken(token);
        }
        return null;
    }

    protected TokenInfo doVerifyToken(Token token) {
        try {

            Map<String, Object> claims = server.verifyToken(token.getToken());

            //Client id.
            String clientId = (String)claims.get("aud");

            //Client.
            OAuth2Client client = server.getClient(clientId);

            SimpleTokenInfo tokenInfo = new SimpleTokenInfo();
            tokenInfo.setClientId(clientId);
            tokenInfo.setCreated(System.currentTimeMillis());
            tokenInfo.setScope(client.getScope());

            //Expiration time.
            Object exp = claims.get("exp");

            // exp is in epoch seconds, so the remaining lifetime is exp minus now in seconds, e.g.
            // exp 1000 and now 940 give expiresIn 60; a past exp yields a negative value.
            if(null != exp && exp instanceof Number) {
                long expirationTimeSecond = ((Number)exp).longValue();
                long nowTimeInSecond      = System.currentTimeMillis() / 1000;
                tokenInfo.setExpiresIn((int)(expirationTimeSecond - nowTimeInSecond));
            }

            //set claims.
            tokenInfo.setClaims(claims);

            return tokenInfo;
        }catch (TokenVerifyException e) {

            // In internal-only mode there is no other verifier to try, so the failure propagates;
            // otherwise null lets verifyToken fall back to the parent's exception.
            if(isInternalOnly()) {
                throw e;
            }

            return null;
        }

    }

    protected boolean isInternalOnly() {
       // Decided once on first call by comparing the config's client id with a fixed id; later
       // update() calls do not recompute it.
       if(null == internalOnly) {
           internalOnly = null == config ? false : config.getClientId().equals("internal_client_id_auto_configured_by_jmms");
       }
       return internalOnly;
    }

}
