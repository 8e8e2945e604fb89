/*
 * Tests GensParser.parse on a comma separated list of generated operations: names are trimmed and
 * matched regardless of case, unknown names are kept as others, and an empty list leaves create,
 * delete and count enabled but not calc.
 */
package jmms.core.parser;

import static org.junit.Assert.*;

import org.junit.Test;

public class GensParserTest {

    @Test
    public void testParse() {
        GensParser.Gens gens = GensParser.parse(" Find, query ,replace");
        assertTrue(gens.isAnyDeclared());
        assertTrue(gens.isFindEnabled());
        assertTrue(gens.isQueryEnabled());
        assertFalse(gens.isCreateEnabled());
        assertFalse(gens.isCountEnabled());
        assertFalse(gens.isCalcEnabled());
        assertEquals("[replace]", gens.getOthers().toString());
    }

    @Test
    public void testUndeclaredDefaults() {
        GensParser.Gens gens = GensParser.parse("");
        assertFalse(gens.isAnyDeclared());
        assertTrue(gens.isCreateEnabled() && gens.isDeleteEnabled() && gens.isCountEnabled());
        assertFalse(gens.isCalcEnabled());
    }

    @Test
    public void testSetAll() {
        GensParser.Gens gens = GensParser.parse("calc,replace");
        // setAll(false) turns off both declared and undeclared gens and clears the others, yet the
        // list still counts as declared.
        gens.setAll(false);
        assertFalse(gens.isCalcEnabled() || gens.isFindEnabled());
        assertTrue(gens.getOthers().isEmpty());
        assertTrue(gens.isAnyDeclared());
    }
}
