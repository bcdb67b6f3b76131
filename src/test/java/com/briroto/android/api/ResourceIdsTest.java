/*
 * Checks by reflection that each field of every nested class of R equals the id that aapt wrote to
 * target/aapt/R.txt under the same type and name, and that exactly 37 fields were compared, so
 * adding or dropping one fails too.
 */
package com.briroto.android.api;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The hand-written R classes must hold the ids that aapt gives the resources (pinned by public.xml).
 */
public class ResourceIdsTest
{
    @Test
    public void handWrittenIdsMatchAapt() throws Exception
    {
        Map<String, Integer> built = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("target/aapt/R.txt")))
        {
            String[] parts = line.split(" ");
            // Only lines whose first word is int are kept; parts[1] is the type, parts[2] the
            // name, and Integer.decode also reads a 0x-prefixed hex id.
            if (parts[0].equals("int"))
            {
                built.put(parts[1] + "." + parts[2], Integer.decode(parts[3]));
            }
        }
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses())
        {
            for (Field field : type.getDeclaredFields())
            {
                String name = type.getSimpleName() + "." + field.getName();
                // A name absent from R.txt gives null, so the assertion fails with that name as
                // its message.
                assertEquals(name, built.get(name), (Integer) field.getInt(null));
                checked++;
            }
        }
        assertEquals(37, checked);
    }
}
