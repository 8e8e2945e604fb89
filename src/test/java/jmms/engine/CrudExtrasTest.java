package jmms.engine;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import jmms.devtools.ServerMain;
import leap.core.value.Record;
import leap.orm.command.InsertCommand;
import leap.web.api.orm.ModelExecutionContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Replace, calc, aggregates, named entity operations, relation sub-resources and top-entity
 * scoping of the test app src/test/apps/crudx.
 */
public class CrudExtrasTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("jmms.app.dir", "./src/test/apps/crudx");
        server = ServerMain.start(0);
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/api";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<String> call(String method, String path, String json, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path.replace(" ", "%20"))).header("Content-Type", "application/json");
        if(headers.length > 0) {
            request.headers(headers);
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

    private static String order(String user, String amount) throws Exception {
        if(call("GET", "/users/" + user, null).statusCode() == 404) {
            assertCall(201, null, call("POST", "/users", "{\"id\":\"" + user + "\",\"name\":\"" + user + "\"}"));
        }
        return id(call("POST", "/orders", "{\"userId\":\"" + user + "\",\"amount\":" + amount + "}"));
    }

    @Test
    public void replace() throws Exception {
        String id = order("rep", "10");
        assertCall(204, null, call("PUT", "/orders/" + id, "{\"userId\":\"rep\",\"amount\":60,\"status\":3}"));
        assertCall(200, "\"amount\":60.00,\"status\":3", call("GET", "/orders/" + id, null));
        assertCall(404, null, call("PUT", "/orders/999999", "{\"userId\":\"rep\",\"amount\":1}"));
        assertFalse(call("PUT", "/users/rep", "{\"name\":\"x\"}").statusCode() < 300);
    }

    @Test
    public void calc() throws Exception {
        assertCall(200, "{\"id\":null,\"userId\":\"u1\",\"amount\":1,\"status\":1}",
                call("POST", "/orders/calc?type=create", "{\"id\":null,\"userId\":\"u1\",\"amount\":1,\"status\":null}"));
    }

    @Test
    public void aggregates() throws Exception {
        order("agg", "150");
        order("agg", "50");
        String small = order("agg", "20");
        String agg = "/orders?filters=userId eq 'agg'";

        assertCall(200, "[{\"userId\":\"agg\",\"total\":220.00,\"n\":3}]", call("GET", agg + "&groupby=userId&aggregates=sum(amount) as total,count(*) as n", null));
        assertCall(200, "[{\"byUser\":\"agg\",\"total\":220.00}]", call("GET", agg + "&groupby=byUser&aggregates=total", null));
        assertCall(200, "[{\"id\":" + small + ",\"double\":40.00}]", call("GET", agg + " and small&select=id,double", null));
        assertCall(200, "[{\"amount\":150.00},{\"amount\":50.00}", call("GET", agg + "&select=amount&orderby=biggest", null));
    }

    @Test
    public void namedOperations() throws Exception {
        order("ops", "150");
        assertCall(200, "\"tenfold\":1500.00", call("GET", "/orders/big?filters=userId eq 'ops'", null));

        HttpResponse<String> imported = call("POST", "/orders/import", "{\"userId\":\"ops\",\"amount\":7}");
        assertCall(201, "\"note\":\"imported\"", imported);
        String id = id(imported);

        assertCall(200, "\"brief\":true", call("GET", "/orders/" + id + "/brief", null));
        assertCall(204, null, call("PATCH", "/orders/" + id + "/pay", "{\"amount\":8}"));
        assertCall(200, "\"amount\":8.00,\"status\":2", call("GET", "/orders/" + id, null));
        assertCall(204, null, call("DELETE", "/orders/" + id + "/drop", null));
        assertCall(200, "\"status\":0", call("GET", "/orders/" + id, null));
    }

    @Test
    public void relations() throws Exception {
        order("rel", "1");
        String id = id(call("POST", "/users/rel/orders", "{\"amount\":33}"));
        assertCall(400, "userId", call("POST", "/users/rel/orders", "{\"amount\":1,\"userId\":\"other\"}"));

        assertCall(200, "\"userId\":\"rel\",\"amount\":33.00", call("GET", "/users/rel/orders?orderby=amount desc", null));
        assertCall(200, "{\"id\":\"rel\",\"name\":\"rel\"}", call("GET", "/orders/" + id + "/user", null));
        assertCall(200, "\"amount\":33.00", call("GET", "/users/rel/orders/" + id, null));
        assertCall(204, null, call("PATCH", "/users/rel/orders/" + id, "{\"amount\":34}"));
        assertCall(200, "\"amount\":34.00", call("GET", "/orders/" + id, null));
        assertCall(204, null, call("DELETE", "/users/rel/orders/" + id, null));
        assertCall(404, null, call("GET", "/orders/" + id, null));
    }

    @Test
    public void topEntity() throws Exception {
        String mine = order("top1", "5");
        order("top2", "6");
        assertCall(200, "[{\"id\":" + mine + "}]", call("GET", "/orders?select=id&filters=amount lt 10", null, "x-top-entity-row", "User/top1"));
        assertCall(200, "[{\"id\":" + mine + "}]", call("GET", "/orders?select=id&filters=amount lt 10&x-top-entity-row=User/top1", null));
    }

    /**
     * The bean of the invoke handlers and interceptors of the named operations of the test app.
     */
    public static class Hooks {
        public Object importOrder(ModelExecutionContext context, Map<String, Object> order) {
            order.put("note", "imported");
            InsertCommand insert = context.getDao().cmdInsert("Order").from(order);
            insert.execute();
            return insert.id();
        }

        public Record postFind(Record record) {
            record.put("brief", true);
            return record;
        }

        public void preUpdate(Map<String, Object> properties) {
            properties.put("status", 2);
        }

        public boolean drop(ModelExecutionContext context, Object id) {
            return context.getDao().executeUpdate("update orders set status = 0 where id = ?", new Object[]{id}) > 0;
        }
    }
}
