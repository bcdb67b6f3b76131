package com.briroto.android.api;

import com.briroto.android.core.GArray;

import java.util.Enumeration;

/**
 * An object that fires events to its registered listeners. Calling eventsOccurred on a sink
 * passes the events on to every listener, so a sink is itself a listener. A sink also carries
 * application context objects stored under numeric keys.
 */
public interface GEventSink extends GEventListener
{
    /**
     * Adds a listener.
     *
     * @return true if the listener was added, false if it was already registered.
     */
    boolean addListener(GEventListener listener);

    /**
     * Removes a listener.
     *
     * @return true if the listener was registered and is now removed.
     */
    boolean removeListener(GEventListener listener);

    /**
     * Returns the registered listeners.
     */
    GArray<GEventListener> getListeners();

    /**
     * Stores an application object under the given key.
     */
    void associateContext(long key, Object context);

    /**
     * Returns the application object stored under the given key, or null.
     */
    Object getContext(long key);

    /**
     * Removes the application object stored under the given key.
     */
    void clearContext(long key);

    /**
     * Tells whether an application object is stored under the given key.
     */
    boolean hasContext(long key);

    /**
     * Copies every context object of the given sink onto this sink.
     */
    void deriveContext(GEventSink sink);

    /**
     * Returns the keys of all stored context objects.
     */
    Enumeration<Long> getContextKeys();
}
