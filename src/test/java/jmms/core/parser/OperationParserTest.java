/*
 * Tests OperationParser on a leading comment followed by an operation's body: the first lines
 * become summary and description, tags fill parameters, responses, properties and mapping class
 * names, and rest() returns what follows the comment. Malformed tags or an unclosed comment must
 * throw IllegalStateException with a known message part.
 */
package jmms.core.parser;

import static org.junit.Assert.*;

import org.junit.Test;

import jmms.core.model.MetaOperation;
import jmms.core.model.MetaParameter;
import jmms.core.model.MetaResponse;

public class OperationParserTest {

    @Test
    public void testParseComment() {
        MetaOperation op = new MetaOperation();
        // parseComment fills the given operation and returns a parser, so the checks chain off the
        // constructor.
        OperationParser parser = new OperationParser(
                "/**\n" +
                " * Finds orders.\n" +
                " * Paid only.\n" +
                " * @param {integer} userId the user\n" +
                " * @param [limit]\n" +
                " * @return {Order[]} the orders\n" +
                " * @response 404 not found\n" +
                " * @implemented\n" +
                " * @name findOrders\n" +
                " * @anonymous true\n" +
                " */\n" +
                "select * from orders", null, op).parseComment();

        assertFalse(parser.isIgnore());
        assertEquals("select * from orders", parser.rest().trim());
        assertEquals("Finds orders.", op.getSummary());
        assertEquals("Paid only.", op.getDescription());

        // A name without brackets is required and typed by its braces, while [limit] is optional
        // and with no braces has a null type.
        MetaParameter userId = op.getParameters().get(0);
        assertEquals("integer", userId.getType());
        assertEquals(Boolean.TRUE, userId.getRequired());
        assertEquals("the user", userId.getDescription());
        MetaParameter limit = op.getParameters().get(1);
        assertEquals("limit", limit.getName());
        assertNull(limit.getType());
        assertEquals(Boolean.FALSE, limit.getRequired());

        // @return becomes the first response, with status 0 since none is given and the type from
        // its braces; @response 404 adds one with only status and description.
        MetaResponse ok = op.getResponses().get(0);
        assertEquals("Order[]", ok.getType());
        assertEquals(0, ok.getStatus());
        MetaResponse notFound = op.getResponses().get(1);
        assertEquals(404, notFound.getStatus());
        assertNull(notFound.getType());
        assertEquals("not found", notFound.getDescription());

        // A bare tag such as @implemented is stored as Boolean true; @name sets both a property
        // and the op name, and @anonymous true sets the op's anonymous flag.
        assertEquals(Boolean.TRUE, parser.getProperty("implemented"));
        assertEquals("findOrders", parser.getProperty("name"));
        assertEquals("findOrders", op.getName());
        assertTrue(op.isAnonymous());
    }

    @Test
    public void testSetsAndIgnore() {
        OperationParser parser = new OperationParser("/* @mapping java.lang.String, java.lang.Integer\n @param {int} page */").parseComment();
        assertArrayEquals(new String[]{"java.lang.String", "java.lang.Integer"}, parser.getMappingClassNames());
        assertEquals("page", parser.getOperation().getParameters().get(0).getName());
        assertEquals("", parser.rest());

        assertTrue(new OperationParser("/* @ignore */ select 1").parseComment().isIgnore());

        // Content with no leading comment yields no operation, comes back unchanged from rest(),
        // and gives an empty rather than null mapping array.
        parser = new OperationParser("select 1").parseComment();
        assertNull(parser.getOperation());
        assertEquals("select 1", parser.rest());
        assertEquals(0, parser.getMappingClassNames().length);
    }

    @Test
    public void testErrors() {
        // Each case breaks one rule: a param without a name, a non-numeric status, an unclosed
        // type brace, a non-boolean value for a flag tag, and a comment without its end.
        assertError("/** @param {int} */", "name of parameter");
        assertError("/** @response ok */", "Invalid status");
        assertError("/** @return {int the count */", "not closed by '}'");
        assertError("/** @deprecated maybe */", "Invalid value");
        assertError("/** select 1", "not closed by '*/'");
    }

    private static void assertError(String content, String message) {
        try {
            new OperationParser(content, null, new MetaOperation()).parseComment();
            fail();
        }catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
