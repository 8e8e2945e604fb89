package jmms.engine;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import jmms.devtools.ServerMain;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Migrations, js modules, named sqls, messages and docs of the test app directory src/test/apps/platform.
 */
public class PlatformTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("jmms.app.dir", "./src/test/apps/platform");
        server = ServerMain.start(0);
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/api";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<String> call(String method, String path, String json, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json");
        if(headers.length > 0) {
            request.headers(headers);
        }
        request.method(method, null == json ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void assertCall(int status, HttpResponse<String> response, String... bodies) {
        assertEquals(response.body(), status, response.statusCode());
        for(String body : bodies) {
            assertTrue(response.body(), response.body().contains(body));
        }
    }

    @Test
    public void migrations() throws Exception {
        // the tables are created at start, then V1 (json), V2 (sql) and V3 (yaml) insert the rows
        assertCall(200, call("GET", "/item", null),
                "\"id\":1,\"name\":\"apple\"", "\"id\":2,\"name\":\"pear\"", "\"id\":3,\"name\":\"plum\"", "\"id\":4,\"name\":\"kiwi\"");
    }

    @Test
    public void modules() throws Exception {
        assertCall(200, call("GET", "/hello?name=x", null),
                "{\"text\":\"Hello x\",\"first\":\"apple\",\"plum\":\"plum\",\"sql\":\"pear\",\"json\":\"{\\\"a\\\":1}\",\"entity\":\"Item\",\"anonymous\":true,\"http\":true}");
        assertCall(201, call("POST", "/item", "{\"id\":10,\"name\":\"fig\"}"), "\"note\":\"from js\"");
    }

    @Test
    public void sqls() throws Exception {
        assertCall(200, call("GET", "/item/long", null), "[{\"id\":1,\"name\":\"apple\"");
    }

    @Test
    public void messages() throws Exception {
        assertCall(409, call("POST", "/item", "{\"id\":11,\"name\":\"apple\"}", "Accept-Language", "de"), "\"message\":\"Item gibt es schon\"");
        assertCall(200, call("GET", "/swagger.json", null), "\"summary\":\"List Item\"");
    }

    @Test
    public void docs() throws Exception {
        assertCall(200, call("GET", "/swagger.json", null),
                "\"description\":\"The platform test api.\"",
                "{\"name\":\"misc\",\"description\":\"Miscellaneous\"}", "{\"name\":\"shop\",\"description\":\"Shop operations\"}",
                "\"tags\":[\"misc\"]", "\"tags\":[\"shop\"]", "\"Greeting\":{", "\"$ref\":\"#/definitions/Greeting\"");
    }
}
