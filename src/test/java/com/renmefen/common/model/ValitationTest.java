/*
 * Unit tests of the static Valitation helpers. checkMap returns null when every value is non-blank
 * and otherwise a message naming the blank key. valit walks rule rows of kind, value, other value
 * and message, and returns the message of the first rule that fails, or "" when all pass.
 */
package com.renmefen.common.model;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ValitationTest {

    @Test
    public void checkMapNamesTheBlankValue() {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("reportCode", "R1");
        assertNull(Valitation.checkMap(params));
        params.put("organId", " ");
        assertTrue(Valitation.checkMap(params).contains("organId"));
    }

    @Test
    public void valitGivesTheMessageOfTheFirstFailedRule() {
        assertEquals("", Valitation.valit(new Object[][]{{"null", "a", "", "m1"}, {"equals", "x", "x", "m2"}}));
        // Both rules fail here, but only the first failure's message m1 is returned.
        assertEquals("m1", Valitation.valit(new Object[][]{{"null", null, "", "m1"}, {"equals", "x", "y", "m2"}}));
        // An empty string fails a "null" rule just as null does.
        assertEquals("m1", Valitation.valit(new Object[][]{{"null", "", "", "m1"}}));
        assertEquals("m2", Valitation.valit(new Object[][]{{"null", "a", "", "m1"}, {"equals", "x", "y", "m2"}}));
    }
}
