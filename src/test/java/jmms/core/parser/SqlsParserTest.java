/*
 * Checks how SqlsParser splits text into named sql statements. A "-- name:" line opens a
 * statement, and the spelling "--NAME:byUser", with no space, opens one too. The comment lines
 * right after the name become its description, and later comment lines stay in the script.
 * testErrors pins the messages for bad input, and testParseScript shows statements being read out
 * of a block comment inside a js file.
 */
package jmms.core.parser;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

import jmms.core.model.MetaSql;

public class SqlsParserTest {

    @Test
    public void testParseWithoutPrefix() {
        Map<String, MetaSql> sqls = SqlsParser.parseWithoutPrefix(
                "-- orders\n\n" +
                "-- name: list\n" +
                "-- all orders\n" +
                "-- by id\n" +
                "select * from orders\n" +
                "-- keeps this comment\n" +
                "order by id\n" +
                "--NAME:byUser\n" +
                "select * from orders where user_id = :userId\n");

        // The key order follows the order in the text. The "-- orders" header and the blank line
        // before the first name produce no entry.
        assertEquals("[list, byUser]", sqls.keySet().toString());
        assertEquals("all orders\nby id", sqls.get("list").getDesc());
        assertEquals("select * from orders\n-- keeps this comment\norder by id", sqls.get("list").getScript());
        // byUser has no comment line between its name and its sql, so its description is null, not
        // an empty string.
        assertNull(sqls.get("byUser").getDesc());
        // Text made only of comments gives an empty map, while unnamed sql such as "select 1"
        // throws in testErrors.
        assertTrue(SqlsParser.parseWithoutPrefix("-- only a comment").isEmpty());
    }

    @Test
    public void testErrors() {
        assertError("select 1", "has no name");
        assertError("-- name: a\nselect 1\n-- name: a\nselect 2", "Duplicated");
        assertError("-- name: a\n-- nothing", "has no statement");
    }

    @Test
    public void testParseScript() {
        Map<String, MetaSql> sqls = SqlsParser.parse(
                "/** @param {string} s */\n" +
                "/*\n-- name: active\nselect * from users where status = 1\n*/\n" +
                "return require('dao').query('active', {});");

        assertEquals("[active]", sqls.keySet().toString());
        assertEquals("select * from users where status = 1", sqls.get("active").getScript());
    }

    /**
     * Passes only when IllegalStateException is thrown with a message holding the fragment. The
     * AssertionError from fail() is not an IllegalStateException, so it escapes the catch.
     */
    private static void assertError(String content, String message) {
        try {
            SqlsParser.parseWithoutPrefix(content);
            fail();
        }catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
