/*
 * Extends the public GBriroto contract with what library components need from the central object.
 * It covers lifecycle and sharing state, and the server pieces: API key, base URL, server post,
 * job queue, handlers, corrected clock and config. It also exposes getters for the internal
 * managers, location intake, invite and push handling, and settings the public contract does not
 * expose.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GContextHolder;

/**
 * Library-side view of the central Briroto object: the managers, services and settings the
 * library reaches through it, on top of the public GBriroto contract.
 */
public interface GBrirotoPrivate
    extends GBriroto
{
    // Lifecycle

    void start();
    void stop();
    void logout();
    boolean isSharing();
    boolean isSharingSiblings();
    /**
     * Answers with a bare boolean and gives no reason, so a caller that needs to know why posting
     * is off must look at the other state shown here.
     */
    boolean okToPost();
    void startStopLocation();

    // Server and session

    String getApiKey();
    String getBaseUrl();
    String getPrefix();
    /**
     * The server post sends GApiEndpoint calls in batches. The job queue next to it is a separate
     * queue.
     */
    GServerPost getServerPost();
    GJobQueue getJobQueue();
    GHandlerManager getHandlerManager();
    GContextHolder getContextHolder();
    /**
     * Server-biased clock (see GCorrectedTime); use it when comparing times against server data.
     */
    GCorrectedTime getCorrectedTime();
    GConfigPrivate getConfigPrivate();
    GTicketProtocol getTicketProtocol();
    GNotificationCenter getNotificationCenter();

    // Managers

    GBatteryManagerPrivate getBatteryManagerPrivate();
    GCalendarManager getCalendarManager();
    GCardManagerPrivate getCardManagerPrivate();
    GConsentManagerPrivate getConsentManager();
    GDataRateCalculator getDataRateCalculator();
    GDiagnosticsManager getDiagnosticsManager();
    GDirectionsManagerPrivate getDirectionsManagerPrivate();
    GExtensionManager getExtensionManager();
    GFavoritesManagerPrivate getFavoritesManager();
    GLinkedAccountsManagerPrivate getLinkedAccountsManager();
    GLocationManagerPrivate getLocationManagerPrivate();
    GNetworkManagerPrivate getNetworkManagerPrivate();
    GPairingManagerPrivate getPairingManager();
    PlaceSearchEngine getPlaceSearchEngine();
    GPoiManagerPrivate getPoiManagerPrivate();
    GPremiumInvitesManagerPrivate getPremiumInvitesManager();
    GRecipientsManager getRecipientsManager();
    GWifiManager getWifiManager();
    /**
     * Two getters for the image cache, one typed by the public interface and the next by the
     * library-side one.
     */
    GImageCache getImageCache();
    GImageCachePrivate getImageCachePrivate();
    GContentResolver getContentResolver();
    /**
     * Receives avatar upload outcomes through uploadingComplete and sessionFailed.
     */
    GAvatarUploader getAvatarUploader();
    GMessagesManager getMessagesManager();
    PlaceProvider getPlacesManager();

    // Locations

    void addLocation(GLocation location);
    void declineLocation(GLocation location);

    // Invites and push

    void decodeInvite(String code, int source, GInvitePrivate invite);
    void handleRemoteNotification(String payload);
    /**
     * pushType is a string compared by value, such as GCP.PUSH_APPLE_VOIP(). Unregistering takes
     * only the type, no token.
     */
    void registerDeviceToken(String pushType, String deviceToken);
    void unregisterDeviceToken(String pushType);
    void notifyTaskAgent(String message, String messageId);

    // Settings

    void allowSiblingTickets(boolean allow);
    boolean areSiblingTicketsAllowed();
    void enableXoANotifications(boolean enable);
    /**
     * The lookback is a long here while setHistoryLookback takes an int. Read the enabled flag
     * next to it, because the value alone does not say whether it applies.
     */
    long getCardActivityLookback();
    boolean getCardActivityLookbackEnabled();
    void setCardActivityLookbackEnabled(boolean enabled);
    /**
     * ETA and SMS modes are plain ints with no enum in this contract, so use the values the
     * implementation defines.
     */
    int getEtaMode();
    void setEtaMode(int mode);
    int getSmsSendMode();
    void setSmsSendMode(int mode);
    void setHistoryLookback(int lookback);
    void setRestoreHistory(boolean restore);
    boolean isHistoryRestored();
    boolean isInviteViewersTrackingEnabled();
    boolean isPushEchoingEbabled();
    void setRemoteLoggingEnabled(boolean enabled);
}
