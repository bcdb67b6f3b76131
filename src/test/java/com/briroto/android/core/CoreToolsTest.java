package com.briroto.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The plug-ins answer every sync call by turning JSON text into a primitive and back.
 */
public class CoreToolsTest
{
    @Test
    public void jsonTextRoundTripsThroughPrimitive()
    {
        String json = "{\"name\":\"Ann \\\"A\\\"\",\"id\":42,\"ok\":true,\"eta\":1.5,\"tags\":[\"a\",null,3],\"none\":null}";
        GPrimitive prim = CoreTools.stringToPrimitive(json);
        assertTrue(prim.isObject());
        assertEquals("Ann \"A\"", prim.getString("name"));
        assertEquals(42, prim.getLong("id"));
        assertTrue(prim.getBool("ok"));
        assertEquals(1.5, prim.getDouble("eta"), 0);
        assertEquals(3, prim.get("tags").size());
        assertTrue(prim.get("tags").get(1).isNull());

        GPrimitive again = CoreTools.stringToPrimitive(CoreTools.primitiveToString(prim));
        assertEquals(prim.size(), again.size());
        assertEquals("Ann \"A\"", again.getString("name"));
        assertEquals(1.5, again.getDouble("eta"), 0);
        assertEquals(3, again.get("tags").getLong(2));
        assertTrue(again.hasKey("none") && again.get("none").isNull());

        // text cut short is no primitive, and an infinite number is written as null
        assertNull(CoreTools.stringToPrimitive("{\"id\":42,\"tags\":[1,2"));
        // a value alone is a primitive too
        assertEquals("Ann", CoreTools.stringToPrimitive("\"Ann\"").getString());
        assertEquals(42, CoreTools.stringToPrimitive("42").getLong());
        prim.put("eta", Double.POSITIVE_INFINITY);
        assertTrue(CoreTools.stringToPrimitive(CoreTools.primitiveToString(prim)).get("eta").isNull());
    }
}
