/*
 * Starts the crud test app and checks its generated api over HTTP: create, read, expand, filter,
 * sort, patch, delete and count. It also checks validation and unique-conflict errors, custom
 * operations and the swagger document. Tests share one database, so counts are compared relative
 * to a value read earlier.
 */
package jmms.engine;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The api of the test app directory src/test/apps/crud, deployed by the engine on the server start.
 */
public class EngineTest extends ServerTestBase {

    @BeforeClass
    public static void start() throws Exception {
        start("crud", 0);
    }

    @Test
    public void crud() throws Exception {
        String author = id(call("POST", "/api/author", "{\"name\":\"Ann\"}"));
        // Tea costs 12.5 and Sun costs 8. Sorting by price desc therefore puts Tea first, and the
        // filter price lt 10 leaves Sun first. The filter text is URL-encoded with %20.
        String tea = id(call("POST", "/api/book", "{\"title\":\"Tea\",\"price\":12.5,\"authorId\":" + author + "}"));
        String sun = id(call("POST", "/api/book", "{\"title\":\"Sun\",\"price\":8,\"authorId\":" + author + "}"));

        assertCall(200, "\"title\":\"Tea\"", call("GET", "/api/book/" + tea, null));
        assertCall(200, "\"author\":{\"id\":" + author + ",\"name\":\"Ann\"}", call("GET", "/api/book/" + tea + "?expand=author", null));
        assertCall(200, "[{\"id\":" + tea + ",", call("GET", "/api/book?filters=authorId%20eq%20" + author + "&orderby=price%20desc", null));
        assertCall(200, "[{\"id\":" + sun + ",", call("GET", "/api/book?filters=authorId%20eq%20" + author + "%20and%20price%20lt%2010", null));

        assertCall(204, null, call("PATCH", "/api/book/" + sun, "{\"price\":9}"));
        assertCall(200, "\"price\":9", call("GET", "/api/book/" + sun, null));
        // The count is read before the delete, so the check compares one less than this value.
        // Books made by other tests don't break it.
        String count = call("GET", "/api/book/count", null).body();

        assertCall(204, null, call("DELETE", "/api/book/" + sun, null));
        assertCall(404, null, call("GET", "/api/book/" + sun, null));
        assertEquals(Integer.parseInt(count) - 1, Integer.parseInt(call("GET", "/api/book/count", null).body()));
    }

    @Test
    public void errors() throws Exception {
        assertCall(400, "title", call("POST", "/api/book", "{\"price\":3}"));

        assertCall(201, null, call("POST", "/api/author", "{\"name\":\"Bob\"}"));
        // A second author named Bob answers 409 and names the clashing field.
        assertCall(409, "\"fields\":[\"name\"]", call("POST", "/api/author", "{\"name\":\"Bob\"}"));
    }

    @Test
    public void operations() throws Exception {
        assertCall(200, "{\"text\":\"Hello x\"}", call("GET", "/api/hello?name=x", null));

        // The response is not checked; it only makes sure a book priced 1 exists, so cheap with
        // max=2 finds it.
        call("POST", "/api/book", "{\"title\":\"Cheap\",\"price\":1}");
        assertCall(200, "[{\"title\":\"Cheap\"}", call("GET", "/api/cheap?max=2", null));
        assertCall(200, "[{\"title\":", call("GET", "/api/book/titles", null));
        assertCall(200, "{\"first\":true}", call("GET", "/api/book/first", null));
    }

    @Test
    public void swagger() throws Exception {
        // One swagger response is checked for both model definitions.
        HttpResponse<String> response = call("GET", "/api/swagger.json", null);
        assertCall(200, "\"Author\":{", response);
        assertCall(200, "\"Book\":{", response);
    }
}
