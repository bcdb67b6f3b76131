package com.briroto.android.api;

/**
 * Keeps the triggers of this device and fires them.
 */
public interface GTriggersManager extends GEventSink
{
    /**
     * Adds a trigger kept on this device.
     */
    void addLocalTrigger(GTrigger trigger);

    /**
     * Removes a trigger kept on this device.
     */
    void removeLocalTrigger(GTrigger trigger);
}
