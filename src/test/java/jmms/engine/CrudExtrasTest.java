/*
 * Starts the crudx test app and checks its extra REST features over HTTP: PUT replace, calc,
 * group-by aggregates with named filters and selects, named operations served by Hooks, relation
 * sub-resources, and top-entity scoping by header or query parameter. The tests share one server
 * and database, so each uses its own user ids. That keeps the filters on userId from seeing rows
 * made by the other tests. order creates the user on first use and then one order.
 */
package jmms.engine;

import java.net.http.HttpResponse;
import java.util.Map;

import leap.core.value.Record;
import leap.orm.command.InsertCommand;
import leap.web.api.orm.ModelExecutionContext;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Replace, calc, aggregates, named entity operations, relation sub-resources and top-entity
 * scoping of the test app src/test/apps/crudx.
 */
public class CrudExtrasTest extends ServerTestBase {

    @BeforeClass
    public static void start() throws Exception {
        start("crudx", 0);
    }

    private static String order(String user, String amount) throws Exception {
        // The user is created only when GET answers 404, so repeated calls for the same user reuse
        // it. The return value is the id of the new order.
        if(call("GET", "/api/users/" + user, null).statusCode() == 404) {
            assertCall(201, null, call("POST", "/api/users", "{\"id\":\"" + user + "\",\"name\":\"" + user + "\"}"));
        }
        return id(call("POST", "/api/orders", "{\"userId\":\"" + user + "\",\"amount\":" + amount + "}"));
    }

    @Test
    public void replace() throws Exception {
        String id = order("rep", "10");
        // A full replace answers 204, and the stored record then shows the new amount and status.
        // PUT on a missing id answers 404. The users PUT only has to come back with a status of
        // 300 or more.
        assertCall(204, null, call("PUT", "/api/orders/" + id, "{\"userId\":\"rep\",\"amount\":60,\"status\":3}"));
        assertCall(200, "\"amount\":60.00,\"status\":3", call("GET", "/api/orders/" + id, null));
        assertCall(404, null, call("PUT", "/api/orders/999999", "{\"userId\":\"rep\",\"amount\":1}"));
        assertFalse(call("PUT", "/api/users/rep", "{\"name\":\"x\"}").statusCode() < 300);
    }

    @Test
    public void calc() throws Exception {
        // With type=create the null status comes back as 1, while id stays null.
        assertCall(200, "{\"id\":null,\"userId\":\"u1\",\"amount\":1,\"status\":1}",
                call("POST", "/api/orders/calc?type=create", "{\"id\":null,\"userId\":\"u1\",\"amount\":1,\"status\":null}"));
    }

    @Test
    public void aggregates() throws Exception {
        order("agg", "150");
        order("agg", "50");
        String small = order("agg", "20");
        String agg = "/api/orders?filters=userId eq 'agg'";

        // The "agg" orders are 150, 50 and 20, so the sum is 220.00 and the count is 3. The named
        // group byUser and the named aggregate total give the same sum. The named filter small
        // with the select double returns only the 20 order as 40.00, and orderby biggest lists 150
        // before 50.
        assertCall(200, "[{\"userId\":\"agg\",\"total\":220.00,\"n\":3}]", call("GET", agg + "&groupby=userId&aggregates=sum(amount) as total,count(*) as n", null));
        assertCall(200, "[{\"byUser\":\"agg\",\"total\":220.00}]", call("GET", agg + "&groupby=byUser&aggregates=total", null));
        assertCall(200, "[{\"id\":" + small + ",\"double\":40.00}]", call("GET", agg + " and small&select=id,double", null));
        assertCall(200, "[{\"amount\":150.00},{\"amount\":50.00}", call("GET", agg + "&select=amount&orderby=biggest", null));
    }

    @Test
    public void namedOperations() throws Exception {
        order("ops", "150");
        // The big operation adds tenfold, so the 150 order shows 1500.00.
        assertCall(200, "\"tenfold\":1500.00", call("GET", "/api/orders/big?filters=userId eq 'ops'", null));

        // import answers 201 with the note that Hooks.importOrder sets. The brief flag, the status
        // 2 after pay and the status 0 after drop match what postFind, preUpdate and drop below
        // do.
        HttpResponse<String> imported = call("POST", "/api/orders/import", "{\"userId\":\"ops\",\"amount\":7}");
        assertCall(201, "\"note\":\"imported\"", imported);
        String id = id(imported);

        assertCall(200, "\"brief\":true", call("GET", "/api/orders/" + id + "/brief", null));
        assertCall(204, null, call("PATCH", "/api/orders/" + id + "/pay", "{\"amount\":8}"));
        assertCall(200, "\"amount\":8.00,\"status\":2", call("GET", "/api/orders/" + id, null));
        assertCall(204, null, call("DELETE", "/api/orders/" + id + "/drop", null));
        assertCall(200, "\"status\":0", call("GET", "/api/orders/" + id, null));
    }

    @Test
    public void relations() throws Exception {
        order("rel", "1");
        // Posting under /users/rel/orders fills userId from the path. A body naming another user
        // is rejected with 400.
        String id = id(call("POST", "/api/users/rel/orders", "{\"amount\":33}"));
        assertCall(400, "userId", call("POST", "/api/users/rel/orders", "{\"amount\":1,\"userId\":\"other\"}"));

        assertCall(200, "\"userId\":\"rel\",\"amount\":33.00", call("GET", "/api/users/rel/orders?orderby=amount desc", null));
        assertCall(200, "{\"id\":\"rel\",\"name\":\"rel\"}", call("GET", "/api/orders/" + id + "/user", null));
        assertCall(200, "\"amount\":33.00", call("GET", "/api/users/rel/orders/" + id, null));
        assertCall(204, null, call("PATCH", "/api/users/rel/orders/" + id, "{\"amount\":34}"));
        assertCall(200, "\"amount\":34.00", call("GET", "/api/orders/" + id, null));
        // Under a different parent user the same order answers 404 for GET, PATCH and DELETE, and
        // the DELETE under rel then removes it.
        assertCall(404, null, call("GET", "/api/users/other/orders/" + id, null));
        assertCall(404, null, call("PATCH", "/api/users/other/orders/" + id, "{\"amount\":1}"));
        assertCall(400, "userId", call("PATCH", "/api/users/rel/orders/" + id, "{\"userId\":\"other\"}"));
        assertCall(404, null, call("DELETE", "/api/users/other/orders/" + id, null));
        assertCall(204, null, call("DELETE", "/api/users/rel/orders/" + id, null));
        assertCall(404, null, call("GET", "/api/orders/" + id, null));

        String guide = id(call("POST", "/api/guides", "{\"name\":\"top\"}"));
        // guideIdParent links a guide to another guide, and expand=guideParent embeds the parent.
        String child = id(call("POST", "/api/guides", "{\"name\":\"sub\",\"guideIdParent\":" + guide + "}"));
        assertCall(200, "\"guideParent\":{\"id\":" + guide, call("GET", "/api/guides/" + child + "?expand=guideParent", null));

        // The child's own key, not the parent's, addresses it under the parent.
        String no = call("POST", "/api/items", "{\"userId\":\"rel\",\"text\":\"a\"}").body().replaceFirst("^\\{\"no\":(\\d+),.*", "$1");
        assertCall(204, null, call("PATCH", "/api/users/rel/items/" + no, "{\"text\":\"b\"}"));
        assertCall(200, "\"text\":\"b\"", call("GET", "/api/users/rel/items/" + no, null));
        assertCall(204, null, call("DELETE", "/api/users/rel/items/" + no, null));
        assertCall(404, null, call("GET", "/api/items/" + no, null));
    }

    @Test
    public void topEntity() throws Exception {
        String mine = order("top1", "5");
        order("top2", "6");
        // Both orders pass amount lt 10, but scoping to User/top1 leaves only mine. The header and
        // the query parameter give the same result.
        assertCall(200, "[{\"id\":" + mine + "}]", call("GET", "/api/orders?select=id&filters=amount lt 10", null, "x-top-entity-row", "User/top1"));
        assertCall(200, "[{\"id\":" + mine + "}]", call("GET", "/api/orders?select=id&filters=amount lt 10&x-top-entity-row=User/top1", null));
    }

    /**
     * The bean of the invoke handlers and interceptors of the named operations of the test app.
     */
    public static class Hooks {
        /**
         * Adds the note, inserts the map as an Order through the context's dao and returns the new
         * id. The test reads that id from the 201 body.
         */
        public Object importOrder(ModelExecutionContext context, Map<String, Object> order) {
            order.put("note", "imported");
            InsertCommand insert = context.getDao().cmdInsert("Order").from(order);
            insert.execute();
            return insert.id();
        }

        /**
         * Marks each record it is given with brief=true.
         */
        public Record postFind(Record record) {
            record.put("brief", true);
            return record;
        }

        /**
         * Forces status 2 into the changed properties, which is why pay shows status 2 beside the
         * new amount.
         */
        public void preUpdate(Map<String, Object> properties) {
            properties.put("status", 2);
        }

        /**
         * Soft-deletes by setting status 0 through plain sql. It returns true only when at least
         * one row was updated.
         */
        public boolean drop(ModelExecutionContext context, Object id) {
            return context.getDao().executeUpdate("update orders set status = 0 where id = ?", new Object[]{id}) > 0;
        }
    }
}
