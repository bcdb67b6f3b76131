package com.briroto.enroute.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Collects diagnostic events and uploads them to the server.
 */
public interface GDiagnosticsCollector extends GCommon
{
    /**
     * Logs one event.
     * @param type the event type
     * @param code the event code
     * @param app the application
     * @param cluster the group of events
     * @param data the event data
     * @param immediateUpload true to upload now rather than after a delay
     */
    void logEvent(String type, String code, String app, String cluster, GPrimitive data, boolean immediateUpload);

    /**
     * Logs one ready-made item.
     * @param item the item
     * @param immediateUpload true to upload now rather than after a delay
     */
    void logItem(GPrimitive item, boolean immediateUpload);
}
