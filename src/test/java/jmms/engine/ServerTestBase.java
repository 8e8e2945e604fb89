package jmms.engine;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import jmms.devtools.ServerMain;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the server on a test app directory of src/test/apps and calls it over HTTP.
 */
public abstract class ServerTestBase {

    /**
     * One server per test class: started by each subclass before its tests and stopped after them.
     */
    protected static Server server;
    protected static String root;

    protected static void start(String app, int port) throws Exception {
        // Must be set before ServerMain.start. It stays set in the JVM until the next class sets
        // it again.
        System.setProperty("jmms.app.dir", "./src/test/apps/" + app);
        server = ServerMain.start(port);
        // With port 0 the real port is known only after start, so it is read from the first
        // connector.
        root = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Starts on a free port given as the setting server.port, which the urls of the internal OAuth2
     * server and of the remote services of the test apps take.
     */
    protected static void startOnFreePort(String app) throws Exception {
        int port;
        // The socket is closed before the server binds, so another process could take the port in
        // between.
        try(ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Set before start so that the urls built from server.port point at this server.
        System.setProperty("server.port", String.valueOf(port));
        start(app, port);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * The headers are pairs of name and value.
     */
    protected static HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        // URI.create rejects spaces, so they are encoded. The default JSON content type can be
        // replaced by the headers below.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(root + path.replace(" ", "%20"))).header("Content-Type", "application/json");
        // An odd number of header strings throws ArrayIndexOutOfBoundsException.
        for(int i = 0; i < headers.length; i += 2) {
            request.setHeader(headers[i], headers[i + 1]);
        }
        request.method(method, null == body ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected static void assertCall(int status, HttpResponse<String> response, String... bodies) {
        assertEquals(response.body(), status, response.statusCode());
        for(String body : bodies) {
            // Each expected text is a substring, found in any order; the body is the failure
            // message.
            assertTrue(response.body(), response.body().contains(body));
        }
    }

    protected static void assertCall(int status, String body, HttpResponse<String> response) {
        // A null body checks the status only.
        assertCall(status, response, null == body ? new String[0] : new String[]{body});
    }

    protected static String id(HttpResponse<String> created) {
        assertEquals(created.body(), 201, created.statusCode());
        // {"id":42,"name":"x"} gives "42". A body that does not start with a numeric id is
        // returned whole.
        return created.body().replaceFirst("^\\{\"id\":(\\d+),.*", "$1");
    }

    /**
     * A token of the internal OAuth2 server, as the value of the Authorization header.
     */
    protected static String bearer(String client, String secret) throws Exception {
        HttpResponse<String> response = call("POST", "/oauth2/token", "grant_type=client_credentials&client_id=" + client + "&client_secret=" + secret,
                "Content-Type", "application/x-www-form-urlencoded");
        assertCall(200, "\"token_type\":\"Bearer\"", response);
        // If the body has no access_token, the whole body follows "Bearer ".
        return "Bearer " + response.body().replaceFirst(".*\"access_token\":\"([^\"]+)\".*", "$1");
    }
}
