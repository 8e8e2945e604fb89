/*
 * Checks, over HTTP against the security test app, that the built-in OAuth2 server grants and
 * refuses tokens and that calls to /api/note are gated by scope, path rule, authorization rule and
 * access mode. Each test gets a bearer token by client credentials through bearer, calls the API
 * with or without it, and asserts the status plus a fragment of the body.
 */
package jmms.engine;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Tokens of the internal OAuth2 server and the security of the test app src/test/apps/security.
 */
public class SecurityTest extends ServerTestBase {

    @BeforeClass
    public static void start() throws Exception {
        startOnFreePort("security");
    }

    @Test
    public void token() throws Exception {
        // A known client with a wrong secret is refused with 400 and the OAuth2 error code
        // invalid_grant, not with 401.
        assertCall(400, "\"error\":\"invalid_grant\"", call("POST", "/oauth2/token", "grant_type=client_credentials&client_id=reader&client_secret=x",
                "Content-Type", "application/x-www-form-urlencoded"));
        assertEquals(200, call("GET", "/oauth2/publickey", null).statusCode());
    }

    @Test
    public void permissions() throws Exception {
        // Both tokens are fetched once and reused for every call in this test.
        String reader = bearer("reader", "r1"), writer = bearer("writer", "w1");

        assertCall(401, "\"status\":401", call("GET", "/api/note", null));
        assertCall(201, null, call("POST", "/api/note", "{\"text\":\"a\"}", "Authorization", writer));
        assertCall(200, "\"text\":\"a\"", call("GET", "/api/note", null, "Authorization", reader));
        // The reader token may list notes, but creating one fails with 403 and a body naming the
        // missing scope note.write.
        assertCall(403, "note.write", call("POST", "/api/note", "{\"text\":\"b\"}", "Authorization", reader));
        // A three-part string that is not a valid token and a single opaque string both give 401
        // invalid_token.
        assertCall(401, "invalid_token", call("GET", "/api/note", null, "Authorization", "Bearer xx.yy.zz"));
        assertCall(401, "invalid_token", call("GET", "/api/note", null, "Authorization", "Bearer abc"));
    }

    @Test
    public void pathRule() throws Exception {
        // The count path asks for note.write even on GET, so reader is refused here though it may
        // list notes.
        assertCall(403, "note.write", call("GET", "/api/note/count", null, "Authorization", bearer("reader", "r1")));
        assertCall(200, null, call("GET", "/api/note/count", null, "Authorization", bearer("writer", "w1")));
    }

    @Test
    public void authorizationRule() throws Exception {
        assertCall(200, null, call("GET", "/api/note", null, "Authorization", bearer("guest", "g1")));
    }

    @Test
    public void accessMode() throws Exception {
        // An unknown x-access-mode value gives 400, while admin mode is granted to writer and
        // refused to reader.
        assertCall(400, null, call("GET", "/api/note", null, "Authorization", bearer("writer", "w1"), "x-access-mode", "bad"));
        assertCall(403, null, call("GET", "/api/note", null, "Authorization", bearer("reader", "r1"), "x-access-mode", "admin"));
        assertCall(200, null, call("GET", "/api/note", null, "Authorization", bearer("writer", "w1"), "x-access-mode", "admin"));
    }
}
