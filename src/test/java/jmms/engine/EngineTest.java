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
 * The api of the test app directory src/test/apps/crud, deployed by the engine on the server start.
 */
public class EngineTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("jmms.app.dir", "./src/test/apps/crud");
        server = ServerMain.start(0);
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/api";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<String> call(String method, String path, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json");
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
    public void crud() throws Exception {
        String author = id(call("POST", "/author", "{\"name\":\"Ann\"}"));
        String tea = id(call("POST", "/book", "{\"title\":\"Tea\",\"price\":12.5,\"authorId\":" + author + "}"));
        String sun = id(call("POST", "/book", "{\"title\":\"Sun\",\"price\":8,\"authorId\":" + author + "}"));

        assertCall(200, "\"title\":\"Tea\"", call("GET", "/book/" + tea, null));
        assertCall(200, "\"author\":{\"id\":" + author + ",\"name\":\"Ann\"}", call("GET", "/book/" + tea + "?expand=author", null));
        assertCall(200, "[{\"id\":" + tea + ",", call("GET", "/book?filters=authorId%20eq%20" + author + "&orderby=price%20desc", null));
        assertCall(200, "[{\"id\":" + sun + ",", call("GET", "/book?filters=authorId%20eq%20" + author + "%20and%20price%20lt%2010", null));

        assertCall(204, null, call("PATCH", "/book/" + sun, "{\"price\":9}"));
        assertCall(200, "\"price\":9", call("GET", "/book/" + sun, null));
        String count = call("GET", "/book/count", null).body();

        assertCall(204, null, call("DELETE", "/book/" + sun, null));
        assertCall(404, null, call("GET", "/book/" + sun, null));
        assertEquals(Integer.parseInt(count) - 1, Integer.parseInt(call("GET", "/book/count", null).body()));
    }

    @Test
    public void errors() throws Exception {
        assertCall(400, "title", call("POST", "/book", "{\"price\":3}"));

        assertCall(201, null, call("POST", "/author", "{\"name\":\"Bob\"}"));
        assertCall(409, "\"fields\":[\"name\"]", call("POST", "/author", "{\"name\":\"Bob\"}"));
    }

    @Test
    public void operations() throws Exception {
        assertCall(200, "{\"text\":\"Hello x\"}", call("GET", "/hello?name=x", null));

        call("POST", "/book", "{\"title\":\"Cheap\",\"price\":1}");
        assertCall(200, "[{\"title\":\"Cheap\"}", call("GET", "/cheap?max=2", null));
    }

    @Test
    public void swagger() throws Exception {
        HttpResponse<String> response = call("GET", "/swagger.json", null);
        assertCall(200, "\"Author\":{", response);
        assertCall(200, "\"Book\":{", response);
    }
}
