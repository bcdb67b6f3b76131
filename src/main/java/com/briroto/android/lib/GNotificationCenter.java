package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;

/**
 * Receives push payloads and server notifications, and syncs the library state they name.
 */
public interface GNotificationCenter extends GEventSink
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean activate);

    void handle(String data);
    void handle(String data, String identifyingKey);
    boolean isPushEnabled();

    void sync(int flags);
    void skipSync(int flags);
}
