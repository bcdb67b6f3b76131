package com.briroto.android.lib.json;

/**
 * Receives the events of a JsonParser. Returning false from any of them cancels the parse.
 */
public interface GJsonHandler
{
    boolean startObject(int depth);

    boolean endObject(int depth);

    boolean startArray(int depth);

    boolean endArray(int depth);

    boolean startPair(int depth, String name);

    boolean endPair(int depth);

    boolean primitive(int depth, GJsonPrimitive primitive);

    boolean error(String message);
}
