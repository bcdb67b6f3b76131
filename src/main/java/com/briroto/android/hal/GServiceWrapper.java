package com.briroto.android.hal;

import com.briroto.android.api.GBriroto;

/**
 * The background service that keeps the library running.
 */
public interface GServiceWrapper
{
    void enableXoANotifications(boolean enableAccountSupport);

    void setActive(boolean active);

    void start(GBriroto briroto);

    void stop();

    void updatePushAvailability();
}
