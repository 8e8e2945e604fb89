/*
 * Tests how PathDefParser derives an HTTP method, an API path and an operation name from a
 * resource's path under a root folder. Under operations a last segment named after a method gives
 * the method and the folders before it the path, while any other file name becomes the last path
 * segment with its leading order number removed.
 */
package jmms.core.parser;

import static org.junit.Assert.*;

import org.junit.Test;

import jmms.core.MetaResource;
import jmms.core.SimpleMetaResource;

import leap.lang.http.HTTP;
import leap.lang.resource.Resource;
import leap.lang.resource.Resources;

public class PathDefParserTest {

    /**
     * A meta resource whose relative path is always the given string, whatever file resource it
     * wraps.
     */
    private static MetaResource mr(String path) {
        return new SimpleMetaResource(Resources.createFileResource("x"), r -> path);
    }

    @Test
    public void testOperations() {
        // The name joins the method with the capitalized segments and drops the braces: get +
        // Users + Id gives getUsersId.
        PathDefParser.PathDef pd = PathDefParser.parse(mr("operations/users/{id}/get.js"), "operations");
        assertEquals(HTTP.Method.GET, pd.method);
        assertEquals("/users/{id}", pd.path);
        assertEquals("getUsersId", pd.name);

        // A method file directly under the root maps to the path /.
        pd = PathDefParser.parse(mr("operations/post.sql"), "operations");
        assertEquals(HTTP.Method.POST, pd.method);
        assertEquals("/", pd.path);

        // 01.stats.sql names no method, so method stays null; the 01. order prefix is removed,
        // giving path /orders/stats and name stats.
        pd = PathDefParser.parse(mr("operations/orders/01.stats.sql"), "operations");
        assertNull(pd.method);
        assertEquals("/orders/stats", pd.path);
        assertEquals("stats", pd.name);
    }

    @Test
    public void testSqlsKeepMethodNames() {
        // Under sqls a file named delete is not read as a method and stays a path segment.
        PathDefParser.PathDef pd = PathDefParser.parse(mr("sqls/orders/delete.sql"), "sqls");
        assertNull(pd.method);
        assertEquals("/orders/delete", pd.path);
    }

    @Test
    public void testByUrlPrefix() {
        Resource r = Resources.createFileResource("/p/app/operations/users/put.js");
        // This overload finds the part of the resource's path after the URL prefix; a resource
        // outside the prefix throws IllegalStateException mentioning "not under".
        PathDefParser.PathDef pd = PathDefParser.parse("/app/operations/", r);
        assertEquals(HTTP.Method.PUT, pd.method);
        assertEquals("/users", pd.path);

        Resource tags = Resources.createFileResource("/p/app/operations/users/@tags.json");
        // For a file such as @tags.json the path is that of its folder.
        assertEquals("/users", PathDefParser.path("/app/operations/", tags));

        try {
            PathDefParser.parse("/app/sqls/", r);
            fail();
        }catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("not under"));
        }
    }

    @Test
    public void testDirPath() {
        assertEquals("/users/admin", PathDefParser.getDirPath(mr("operations/users/admin/@tags.json"), "operations"));
        assertEquals("/", PathDefParser.getDirPath(mr("operations/@tags.json"), "operations"));
    }

    @Test
    public void testRemoveNameOrder() {
        // A leading number followed by '.' or '_' is removed, but 01.json is kept as is, and so is
        // 2021report.json, whose digits have no separator after them.
        assertEquals("user.model.json", PathDefParser.removeNameOrder("01.user.model.json"));
        assertEquals("user.json", PathDefParser.removeNameOrder("2_user.json"));
        assertEquals("01.json", PathDefParser.removeNameOrder("01.json"));
        assertEquals("2021report.json", PathDefParser.removeNameOrder("2021report.json"));
    }
}
