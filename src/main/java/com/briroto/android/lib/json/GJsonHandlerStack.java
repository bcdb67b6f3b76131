package com.briroto.android.lib.json;

/**
 * Stack of handlers; parser events go to the top one.
 */
public interface GJsonHandlerStack
{
    void pushHandler(GJsonHandler handler);

    /**
     * Pushes a handler that sees the current position as depth endDepth.
     */
    void pushHandler(GJsonHandler handler, int endDepth);

    void popHandler();
}
