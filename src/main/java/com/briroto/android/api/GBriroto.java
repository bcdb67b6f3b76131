package com.briroto.android.api;

import com.briroto.android.core.GHandler;

/**
 * The central Briroto object: the entry point to every manager of the SDK. It fires the
 * platform events (see BrirotoEvents) to its listeners.
 */
public interface GBriroto extends GEventSink
{
    /**
     * Tells whether the instance has been started and not stopped since.
     */
    boolean isStarted();

    /**
     * Tells whether the application is in the foreground.
     */
    boolean isActive();

    /**
     * Informs the SDK that the application went to the foreground (true) or background (false).
     */
    void setActive(boolean active);

    /**
     * Returns the current server-corrected time, in milliseconds since the epoch.
     */
    long getTime();

    /**
     * Returns the version of the SDK.
     */
    String getApiVersion();

    /**
     * Returns the access token of the current session, or null when not logged in.
     */
    String getAccessToken();

    /**
     * Returns the brand applied to new invites, or null.
     */
    String getBrand();

    /**
     * Sets the brand applied to new invites.
     */
    void setBrand(String brand);

    /**
     * Returns the handler that runs the SDK's work on its thread.
     */
    GHandler getHandler();

    GConfig getConfig();

    GUserManager getUserManager();

    GHistoryManager getHistoryManager();

    GLocationManager getLocationManager();

    GBatteryManager getBatteryManager();

    GNetworkManager getNetworkManager();

    GDirectionsManager getDirectionsManager();

    GRoutingRateCalculator getRoutingRateCalculator();

    GTriggersManager getTriggersManager();

    GGroupManager getGroupManager();

    GCardManager getCardManager();

    GChatManager getChatManager();

    GHandoffManager getHandoffManager();

    GCoreHealthCheck getCoreHealthCheck();

    /**
     * Sends a ticket: the ticket is created on the server and its invites are delivered.
     *
     * @return false if the ticket cannot be sent (already sent, or not started).
     */
    boolean sendTicket(GTicket ticket);

    /**
     * Sends a ticket that carries a request invite.
     */
    void requestTicket(GTicket ticket);

    /**
     * Starts viewing the ticket of another user.
     */
    void viewTicket(GUserTicket userTicket);

    /**
     * Looks up an invite code on the server.
     *
     * @param code   The invite code, or a link that contains one.
     * @param source Who asked for the decode.
     * @return the sink that reports the outcome, or null when no decode was started.
     */
    GEventSink decodeInvite(String code, int source);

    /**
     * Extracts the bare invite code from a code or a link that contains one.
     */
    String cleanupInviteCode(String code);
}
