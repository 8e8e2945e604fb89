/*
 * Checks that ValidateExprParser writes each rule of an expression into the matching limit of a
 * MetaFormat. Rules may be separated by semicolons, commas or spaces. Malformed rules must throw
 * IllegalStateException with a telling message.
 */
package jmms.core.parser;

import static org.junit.Assert.*;

import java.math.BigDecimal;

import org.junit.Test;

import jmms.core.model.MetaFormat;

public class ValidateExprParserTest {

    @Test
    public void testRules() {
        MetaFormat f = new MetaFormat();
        // length(2,10) sets both length limits, but size(3) with one number sets only maxItems, so
        // minItems stays null. The pattern argument keeps its nested and escaped parentheses.
        ValidateExprParser.parse("length(2,10); min(0) max(99.5), size(3) enums(a, b) pattern(^(\\d+|\\()$)", f);
        assertEquals(Integer.valueOf(2), f.getMinLength());
        assertEquals(Integer.valueOf(10), f.getMaxLength());
        assertEquals(new BigDecimal("0"), f.getMinimum());
        assertEquals(new BigDecimal("99.5"), f.getMaximum());
        assertNull(f.getMinItems());
        assertEquals(Integer.valueOf(3), f.getMaxItems());
        assertArrayEquals(new String[]{"a", "b"}, f.getEnums());
        assertEquals("^(\\d+|\\()$", f.getPattern());
    }

    @Test
    public void testErrors() {
        assertError("length(1,2,3)", "one or two numbers");
        assertError("length(x)", "Invalid numbers");
        assertError("min(1,2)", "takes one number");
        assertError("max(abc)", "Invalid number");
        assertError("unique(1)", "Unknown rule");
        // An unbalanced parenthesis inside pattern reports "')' expected". A bare rule name with
        // no argument list reports "expected '('".
        assertError("pattern(^(a$", "')' expected");
        assertError("required", "expected '('");
    }

    /**
     * Same contract as the other parser test: only IllegalStateException with the fragment in its
     * message passes.
     */
    private static void assertError(String expr, String message) {
        try {
            ValidateExprParser.parse(expr, new MetaFormat());
            fail();
        }catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
