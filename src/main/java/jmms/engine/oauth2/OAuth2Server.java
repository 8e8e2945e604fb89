/*
 * Runs a minimal in-process OAuth2 token server configured from properties under
 * "oauth2.internal". configure() reads and validates the clients, builds the local base URL, and
 * creates an RSA key pair. It then registers token, token-info and public-key routes, first
 * removing any routes added by an earlier call. The token endpoint supports only the
 * client_credentials grant: it authenticates the client from a Basic header or form parameters and
 * returns a signed JWT. verifyToken checks such tokens with the same key pair for
 * JwtTokenVerifierEx.
 */
package jmms.engine.oauth2;

import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jmms.engine.ConfigUtils;

import leap.core.annotation.Inject;
import leap.core.security.token.TokenVerifyException;
import leap.core.security.token.jwt.RsaSigner;
import leap.core.security.token.jwt.RsaVerifier;
import leap.core.validation.BeanValidator;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.json.JsonWriter;
import leap.lang.security.RSA;
import leap.web.App;
import leap.web.Request;
import leap.web.Response;
import leap.web.route.Route;
import leap.web.route.Routes;
import leap.web.security.SecurityConfigurator;

public class OAuth2Server {

    private static final String CONF_PREFIX = "oauth2.internal";

    static final String CLIENT_CREDENTIALS = "client_credentials";
    static final String REFRESH_TOKEN      = "refresh_token";

    static final String INVALID_REQUEST = "invalid_request";
    static final String INVALID_GRANT   = "invalid_grant";

    /**
     * Static, so the key pair is created once per class loader and shared by all instances;
     * reconfiguring keeps the same key, and earlier tokens still verify.
     */
    protected static RSA.RsaKeyPair keyPair;
    protected static RsaSigner   signer;
    protected static RsaVerifier verifier;

    @Inject
    protected App               app;

    @Inject
    protected BeanValidator     validator;

    @Inject
    protected SecurityConfigurator sc;

    /**
     * Remains null until configure() finds a non-empty "oauth2.internal" section; isEnabled() and
     * getClient() treat null as disabled with no clients.
     */
    protected OAuth2ServerConfig config;

    protected String url;

    /**
     * Tracks the routes this server added, so a later configure() can remove them before
     * registering new ones.
     */
    protected Set<Route> endpoints = new HashSet<>();

    public boolean isEnabled() {
        return null != config && config.isEnabled();
    }

    public OAuth2Client getClient(String id) {
        return null == config ? null : config.getClients().get(id);
    }

    public String getUrl() {
        return url;
    }

    /**
     * Depends on configure() having created the static verifier.
     */
    public Map<String, Object> verifyToken(String token) throws TokenVerifyException {
        return verifier.verify(token);
    }

    public void configure() {
        // Removing old routes first keeps repeated configure() calls from registering duplicate
        // endpoints.
        if(!endpoints.isEmpty()) {
            endpoints.forEach(r -> app.routes().remove(r));
        }

        Map<String, Object> map = ConfigUtils.extractMap(app.config(), CONF_PREFIX);

        if(null == map || map.isEmpty()) {
            return;
        }

        config = Converts.convert(map, OAuth2ServerConfig.class);

        if(!config.isEnabled()) {
            return;
        }

        // Each client's id comes from its map key, and the client is validated under a path such
        // as "oauth2.internal.clients.app1".
        config.getClients().forEach((id,c) -> {
            c.setId(id);
            validator.validate(CONF_PREFIX + ".clients." + id, c);
        });

        int port = app.config().getIntProperty("server.port", 8080);
        String contextPath = app.config().getProperty("server.context-path", "");

        url        = (config.isSsl() ? "https" : "http") + "://localhost:" + port + contextPath;

        if(null == keyPair) {
            keyPair  = RSA.generateKeyPair();
            signer   = new RsaSigner(keyPair.getPrivateKey());
            verifier = new RsaVerifier(keyPair.getPublicKey());
        }

        createEndpoints(app.routes());
    }

    protected void createEndpoints(Routes routes) {
        // The token endpoint must bypass security, because callers have no token yet when they
        // request one.
        sc.ignore("/oauth2/token*");
        endpoints.add(routes.create().post("/oauth2/token", (req,res) -> handleTokenEndpoint(req, res)).allowAny().apply());
        endpoints.add(routes.create().get("/oauth2/tokeninfo", (req, res) -> handleTokenInfoEndpoint(req, res)).allowAny().apply());
        endpoints.add(routes.create().get("/oauth2/publickey", (req, res) -> handlePublicKeyEndpoint(req, res)).allowAny().apply());
    }

    protected void handlePublicKeyEndpoint(Request request, Response response) throws Exception {
        // The MIME encoder wraps its output into lines, so clients receive a line-broken Base64 of
        // the encoded public key.
        String s = new String(Base64.getMimeEncoder().encode(keyPair.getPublicKey().getEncoded()));
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().print(s);
    }

    protected void handleTokenInfoEndpoint(Request request, Response response) throws Throwable {
        //TODO : implements this
        error(response, 401,
                "invalid_token");
    }

    protected void handleTokenEndpoint(Request request, Response response) throws Throwable {

        String grantType = request.getParameter("grant_type");

        // Any other or missing grant_type, including refresh_token, gets 400 invalid_request.
        boolean clientCredentials = CLIENT_CREDENTIALS.equals(grantType);
        if(clientCredentials) {
            handleClientCredentialsGrantType(request, response);
            return;
        }

        error(response, 400, INVALID_REQUEST);
    }

    protected void handleClientCredentialsGrantType(Request request, Response response) throws Throwable {

        // A null result means an error response has already been written.
        String[] credentials = extractClientCredentials(request, response);
        if(null == credentials) {
            return;
        }

        String clientId     = credentials[0];
        String clientSecret = credentials[1];

        // A missing client_id from the form-parameter path ends up here as an unknown client.
        OAuth2Client client = null == clientId ? null : getClient(clientId);
        if(null == client) {
            error(response, 400, INVALID_GRANT, "invalid client id");
            return;
        }

        if(!Strings.equals(clientSecret, client.getSecret())) {
            error(response, 400, INVALID_GRANT, "invalid client secret");
            return;
        }

        String at = generateToken(request, client, config.getExpires(), true);

        writeAccessToken(response, at, null);
    }

    protected void handleRefreshTokenGrantType(Request request, Response response) throws Throwable {
        //Not implemented.
    }

    /**
     * exp is epoch seconds plus the lifetime, e.g. now 1000 with expires 3600 gives 4600; "aud"
     * and "client_id" both hold the client id.
     */
    protected String generateToken(Request request, OAuth2Client client, int expires, boolean includeNonce) {
        Map<String,Object> claims = new LinkedHashMap<>();

        //Audience
        claims.put("aud", client.getId());

        //Expiration time
        claims.put("exp", System.currentTimeMillis() / 1000L + expires);

        //Custom params.
        claims.put("client_id", client.getId());

        // The caller's nonce is echoed into the token only when it is non-empty.
        if(includeNonce) {
            String nonce = request.getParameter("nonce");
            if(!Strings.isEmpty(nonce)) {
                claims.put("nonce", nonce);
            }
        }

        return signer.sign(claims, config.getExpires());
    }

    protected String[] extractClientCredentials(Request request, Response response) {

        // A non-empty Authorization header takes precedence, and form parameters are read only
        // when the header is absent or empty.
        String authorization = request.getHeader("Authorization");
        if(!Strings.isEmpty(authorization)) {
            if(!authorization.startsWith("Basic")) {
                error(response, 400,
                        INVALID_REQUEST,
                        "invalid Authorization header");
                return null;
            }

            // Text after "Basic" is trimmed, decoded from Base64, and expected to be "id:secret".
            String base64Token = Strings.trim(authorization.substring("Basic".length()));
            String token = leap.lang.codec.Base64.decode(base64Token);

            String[] idAndSecret = Strings.split(token, ":");
            // Anything other than exactly two colon-separated parts is rejected.
            if(idAndSecret.length != 2) {
                error(response, 400,
                        INVALID_REQUEST,
                        "invalid Authorization header");
                return null;
            }

            return new String[] { idAndSecret[0], idAndSecret[1] };
        }

        return new String[] { request.getParameter("client_id"), request.getParameter("client_secret") };
    }

    /**
     * expires_in reports the configured lifetime, not a value read back from the token.
     */
    protected void writeAccessToken(Response response, String accessToken, String refreshToken) {
        response.setContentType("application/json;charset=UTF-8");
        JsonWriter w = response.getJsonWriter();
        w.startObject()
                .property("access_token", accessToken)
                .property("token_type", "Bearer")
                .property("expires_in", config.getExpires());

        if(null != refreshToken) {
            w.property("refresh_token", refreshToken);
        }

        w.endObject();
    }

    protected void error(Response response, int status, String error) {
        error(response, status, error, null);
    }

    /**
     * Writes an OAuth2-style JSON error body with the given HTTP status; the three-argument
     * overload passes a null description.
     */
    protected void error(Response response, int status, String error, String desc) {
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        response.getJsonWriter()
                .startObject()
                .property("error", error)
                .propertyOptional("error_description", desc)
                .endObject();
    }
}
