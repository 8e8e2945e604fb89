package jmms.engine;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Row security, multi-tenant, query filters and logical delete on the app src/test/apps/rows. Two
 * clients of the built-in OAuth2 server, ann (with the scope item.a) and bob, act as the owners and
 * tenants.
 */
public class RowsTest extends ServerTestBase {

    /**
     * Whole Authorization header values, fetched once and shared by all tests.
     */
    private static String ann;
    private static String bob;

    @BeforeClass
    public static void start() throws Exception {
        start("rows", 0);
        ann  = bearer("ann", "a1");
        bob  = bearer("bob", "b1");
    }

    private static HttpResponse<String> callAs(String bearer, String method, String path, String json) throws Exception {
        // A null bearer makes an anonymous call with no Authorization header.
        return null == bearer ? call(method, "/api" + path, json) : call(method, "/api" + path, json, "Authorization", bearer);
    }

    @Test
    public void rowSecurity() throws Exception {
        String pa = id(callAs(ann, "POST", "/project", "{\"name\":\"pa\"}"));
        String pb = id(callAs(bob, "POST", "/project", "{\"name\":\"pb\"}"));

        // The whole list is matched, so pb must be the only project bob can see.
        assertCall(200, "[{\"id\":" + pb + ",\"name\":\"pb\",\"owner\":\"bob\",\"__ops__\":[\"read\",\"create\",\"update\",\"delete\"]}]",
                callAs(bob, "GET", "/project", null));
        assertCall(403, "No permission to read '" + pa + "'", callAs(bob, "GET", "/project/" + pa, null));
        assertCall(403, "No permission to update", callAs(bob, "PATCH", "/project/" + pa, "{\"name\":\"x\"}"));
        assertCall(403, "No permission to delete", callAs(bob, "DELETE", "/project/" + pa, null));
        assertCall(204, null, callAs(ann, "PATCH", "/project/" + pa, "{\"name\":\"pa2\"}"));

        // The operation ops/archive checks the row security op Project:update.
        assertCall(403, "No permission to update record '" + pa + "'", callAs(bob, "POST", "/ops/archive?id=" + pa, null));
        // A missing id is rejected with 400 before any permission check.
        assertCall(400, "Id must be passed", callAs(bob, "POST", "/ops/archive", null));
        assertCall(200, "1", callAs(ann, "POST", "/ops/archive?id=" + pa, null));

        // Task rows follow the rule of their parent project.
        String ta = id(callAs(ann, "POST", "/task", "{\"title\":\"ta\",\"projectId\":" + pa + "}"));
        // Creating a task checks the create rule of its parent project, and the message names
        // Project.
        assertCall(403, "No permission to create record '" + pa + "' of entity 'Project'",
                callAs(bob, "POST", "/task", "{\"title\":\"tb\",\"projectId\":" + pa + "}"));
        // A list gives an empty result for rows bob may not read, but a single read of such a row
        // gives 403.
        assertCall(200, "[]", callAs(bob, "GET", "/task", null));
        assertCall(403, null, callAs(bob, "GET", "/task/" + ta, null));
        assertCall(200, "\"title\":\"ta\"", callAs(ann, "GET", "/task/" + ta, null));

        // Step has no rule of its own: creating one under a project checks the project's rule.
        assertCall(201, "\"projectId\":" + pa, callAs(ann, "POST", "/project/" + pa + "/steps", "{\"title\":\"sa\"}"));
        assertCall(403, "No permission to create", callAs(bob, "POST", "/project/" + pa + "/steps", "{\"title\":\"sb\"}"));

        // Sheet names its role field as a plain string; its rows are filtered by that field.
        String sa = id(callAs(ann, "POST", "/sheet", "{\"name\":\"sa\"}"));
        assertCall(200, "[]", callAs(bob, "GET", "/sheet", null));
        assertCall(403, "No permission to read '" + sa + "'", callAs(bob, "GET", "/sheet/" + sa, null));
    }

    @Test
    public void multiTenant() throws Exception {
        assertCall(201, "\"tenantId\":\"ann\"", callAs(ann, "POST", "/note", "{\"text\":\"na\"}"));
        assertCall(201, "\"tenantId\":\"bob\"", callAs(bob, "POST", "/note", "{\"text\":\"nb\"}"));

        HttpResponse<String> list = callAs(bob, "GET", "/note", null);
        assertCall(200, "\"text\":\"nb\"", list);
        // Notes of ann's tenant must not appear in bob's list.
        assertTrue(list.body(), !list.body().contains("\"ann\""));

        // Memo declares the tenant field itself.
        assertCall(201, "\"tenantId\":\"bob\"", callAs(bob, "POST", "/memo", "{\"text\":\"mb\"}"));
        // Matched in full with id 1, so this must be the only memo row in the table.
        assertCall(200, "[{\"id\":1,\"text\":\"mb\",\"tenantId\":\"bob\"}]", callAs(bob, "GET", "/memo", null));
    }

    @Test
    public void queryFilters() throws Exception {
        id(callAs(null, "POST", "/item", "{\"name\":\"b\"}"));
        id(callAs(null, "POST", "/item", "{\"name\":\"hidden\"}"));

        // ann's scope picks the filter aOnly, bob gets the default filter; the count agrees with the list.
        HttpResponse<String> mine = callAs(ann, "GET", "/item", null), others = callAs(bob, "GET", "/item", null);
        assertTrue(mine.body(), !mine.body().contains("\"name\":\"b\""));
        assertCall(200, "\"name\":\"b\"", others);
        assertTrue(others.body(), !others.body().contains("hidden"));
        // Counts the rows by the number of "id" keys: two rows split into three parts, giving 2.
        assertEquals(others.body().split("\"id\"").length - 1, Integer.parseInt(callAs(bob, "GET", "/item/count", null).body()));
    }

    @Test
    public void logicalDelete() throws Exception {
        String a = id(callAs(null, "POST", "/item", "{\"name\":\"a\"}"));
        assertCall(204, null, callAs(null, "DELETE", "/item/" + a, null));
        assertCall(200, "\"deleted\":1", callAs(null, "GET", "/item/" + a, null));
        // The trailing comma keeps, e.g., id 1 from matching id 10.
        assertTrue(!callAs(null, "GET", "/item", null).body().contains("\"id\":" + a + ","));
        // With x-logical-delete=0 the list also shows rows marked deleted.
        assertCall(200, "\"id\":" + a + ",", callAs(null, "GET", "/item?x-logical-delete=0", null));

        // With x-logical-delete=0 the row is really deleted, so the next read gives 404.
        assertCall(204, null, callAs(null, "DELETE", "/item/" + a + "?x-logical-delete=0", null));
        assertCall(404, null, callAs(null, "GET", "/item/" + a, null));

        // Tag has no allowSkip.
        String t = id(callAs(null, "POST", "/tag", "{\"name\":\"t\"}"));
        assertCall(400, "Skip logical delete not allow", callAs(null, "DELETE", "/tag/" + t + "?x-logical-delete=0", null));
    }
}
