package jmms.engine;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import jmms.devtools.ServerMain;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Row security, multi-tenant and logical delete on the app src/test/apps/rows. Two clients of the
 * built-in OAuth2 server, ann and bob, act as the owners and tenants. The app's query filter sets
 * (sqls/@security.json, Item filters) are only read at start-up: nothing applies them to queries.
 */
public class RowsTest {

    private static Server server;
    private static String root;
    private static String ann;
    private static String bob;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("jmms.app.dir", "./src/test/apps/rows");
        server = ServerMain.start(0);
        root = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        ann  = token("ann:a1");
        bob  = token("bob:b1");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String token(String credentials) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(root + "/oauth2/token"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials")).build();
        String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        return body.replaceFirst(".*\"access_token\":\"([^\"]+)\".*", "$1");
    }

    private static HttpResponse<String> call(String token, String method, String path, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(root + "/api" + path)).header("Content-Type", "application/json");
        if(null != token) {
            request.header("Authorization", "Bearer " + token);
        }
        request.method(method, null == json ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void assertCall(int status, String body, HttpResponse<String> response) {
        assertEquals(response.body(), status, response.statusCode());
        if(null != body) {
            assertTrue(response.body(), response.body().contains(body));
        }
    }

    private static String id(HttpResponse<String> created) {
        assertEquals(created.body(), 201, created.statusCode());
        return created.body().replaceFirst("^\\{\"id\":(\\d+),.*", "$1");
    }

    @Test
    public void rowSecurity() throws Exception {
        String pa = id(call(ann, "POST", "/project", "{\"name\":\"pa\"}"));
        String pb = id(call(bob, "POST", "/project", "{\"name\":\"pb\"}"));

        assertCall(200, "[{\"id\":" + pb + ",\"name\":\"pb\",\"owner\":\"bob\",\"__ops__\":[\"read\",\"create\",\"update\",\"delete\"]}]",
                call(bob, "GET", "/project", null));
        assertCall(403, "No permission to read '" + pa + "'", call(bob, "GET", "/project/" + pa, null));
        assertCall(403, "No permission to update", call(bob, "PATCH", "/project/" + pa, "{\"name\":\"x\"}"));
        assertCall(403, "No permission to delete", call(bob, "DELETE", "/project/" + pa, null));
        assertCall(204, null, call(ann, "PATCH", "/project/" + pa, "{\"name\":\"pa2\"}"));

        // Task rows follow the rule of their parent project.
        String ta = id(call(ann, "POST", "/task", "{\"title\":\"ta\",\"projectId\":" + pa + "}"));
        assertCall(403, "No permission to create record '" + pa + "' of entity 'Project'",
                call(bob, "POST", "/task", "{\"title\":\"tb\",\"projectId\":" + pa + "}"));
        assertCall(200, "[]", call(bob, "GET", "/task", null));
        assertCall(403, null, call(bob, "GET", "/task/" + ta, null));
        assertCall(200, "\"title\":\"ta\"", call(ann, "GET", "/task/" + ta, null));
    }

    @Test
    public void multiTenant() throws Exception {
        assertCall(201, "\"tenantId\":\"ann\"", call(ann, "POST", "/note", "{\"text\":\"na\"}"));
        assertCall(201, "\"tenantId\":\"bob\"", call(bob, "POST", "/note", "{\"text\":\"nb\"}"));

        HttpResponse<String> list = call(bob, "GET", "/note", null);
        assertCall(200, "\"text\":\"nb\"", list);
        assertTrue(list.body(), !list.body().contains("\"ann\""));
    }

    @Test
    public void logicalDelete() throws Exception {
        String a = id(call(null, "POST", "/item", "{\"name\":\"a\"}"));
        assertCall(204, null, call(null, "DELETE", "/item/" + a, null));
        assertCall(200, "\"deleted\":1", call(null, "GET", "/item/" + a, null));
        assertTrue(!call(null, "GET", "/item", null).body().contains("\"id\":" + a + ","));
        assertCall(200, "\"id\":" + a + ",", call(null, "GET", "/item?x-logical-delete=0", null));

        assertCall(204, null, call(null, "DELETE", "/item/" + a + "?x-logical-delete=0", null));
        assertCall(404, null, call(null, "GET", "/item/" + a, null));

        // Tag has no allowSkip.
        String t = id(call(null, "POST", "/tag", "{\"name\":\"t\"}"));
        assertCall(400, "Skip logical delete not allow", call(null, "DELETE", "/tag/" + t + "?x-logical-delete=0", null));
    }
}
