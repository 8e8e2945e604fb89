/*
 * Tests FieldDefParser.parseType, which rewrites a field's declared type in place: jdbc types have
 * their length or precision and scale arguments split out, other names map to jdbc types, and
 * non-jdbc types become a clob column that keeps the declared type as data type. Bad input must
 * throw IllegalStateException whose message contains a known part.
 */
package jmms.core.parser;

import static org.junit.Assert.*;

import org.junit.Test;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;

public class FieldDefParserTest {

    /**
     * Parses a new field named f with the given type and returns it for the asserts.
     */
    private static MetaField parse(String type) {
        MetaField f = new MetaField();
        f.setName("f");
        f.setType(type);
        FieldDefParser.parseType(f);
        return f;
    }

    @Test
    public void testJdbcTypes() {
        MetaField f = parse("varchar(50)");
        assertEquals("varchar", f.getType());
        assertEquals(Integer.valueOf(50), f.getLength());

        f = parse("decimal(10, 2)");
        assertEquals("decimal", f.getType());
        assertEquals(Integer.valueOf(10), f.getPrecision());
        assertEquals(Integer.valueOf(2), f.getScale());

        f = parse("String");
        assertEquals("varchar", f.getType());
        assertNull(f.getLength());
        assertNull(f.getDataType());

        assertEquals("timestamp", parse("datetime").getType());
        // A null type stays null instead of failing.
        assertNull(parse(null).getType());
    }

    @Test
    public void testDataTypes() {
        MetaField f = parse("Address[]");
        assertEquals("clob", f.getType());
        assertEquals("Address[]", f.getDataType());

        MetaApi api = new MetaApi();
        MetaEntity user = new MetaEntity();
        user.setName("User");
        api.addEntity(user);
        // Entity names are resolved through a current api set on the parser; the finally removes
        // it so later tests do not see it, and the lower-case user resolves to the entity name
        // User.
        FieldDefParser.setCurrentApi(api);
        try {
            assertEquals("User", parse("user").getDataType());
        }finally {
            FieldDefParser.removeCurrentApi();
        }
    }

    @Test
    public void testErrors() {
        assertError("varchar(50", "must end with ')'");
        assertError("varchar(a)", "Invalid number");
        assertError("integer(10)", "Invalid arguments");
        assertError("varchar(1,2)", "Invalid arguments");
        assertError("Address(10)", "Unknown jdbc type");
    }

    /**
     * Fails the test when parsing succeeds; the actual message is shown if it lacks the expected
     * part.
     */
    private static void assertError(String type, String message) {
        try {
            parse(type);
            fail();
        }catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
