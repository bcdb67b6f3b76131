package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * The SDK settings, from the server and from the application.
 */
public interface GConfig extends GEventSink
{
    /**
     * Returns all settings as one object.
     */
    GPrimitive getContents();

    /**
     * Stores the settings.
     */
    void save();

    boolean isEnterprise();

    boolean isSharingSpeed();

    boolean areRemoteTriggersEnabled();

    boolean isLocalChatNotificationsEnabled();

    int getMaximumNicknameLength();

    long getMaximumTicketDuration();

    long getTrackTrimLength();

    long getEtaUpdateInterval();

    /**
     * Returns when tickets expire on arrival.
     */
    int getExpireOnArrival();

    GPrimitive getXoaProfile();

    GPrimitive getDirectionsProvider();

    void setDirectionsProvider(GPrimitive provider);

    String getActiveSharingNotificationMessage();

    void setActiveSharingNotificationMessage(String message);

    void setDiagnosticDataEnabled(boolean enabled);
}
