package com.briroto.enroute.android.api;

import com.briroto.android.api.GBriroto;
import com.briroto.android.toolbox.listener.GSource;

/**
 * Manager responsible for controlling overall state of the Briroto SDK.
 */
public interface GEnRouteManager extends GSource
{
    // EnRoute API host url
    String getBaseUrl();
    void setBaseUrl(String baseUrl);

    /**
     * Sets the application name and version number.
     * @param app application name
     * @param ver version string
     */
    void setVersion(String app, String ver);

    // Indicates if a login is needed
    boolean isLoginNeeded();

    /**
     * Attempts to log in using the given credentials.
     * @param user user
     * @param pass password
     * @return success
     */
    boolean loginWithCredentials(String user, String pass);

    /**
     * Attempts to log in using the given token.
     * @param subscriptionKey token string
     * @param token numeric token value
     * @return success
     */
    boolean loginWithToken(String subscriptionKey, long token);

    /**
     * Log out of the current logged in account.
     */
    void logout(int reason);

    /**
     * Sets whether the related methods include the "root" key.
     */
    void setIncludeRootFields(boolean includeRoot);

    /**
     * Gets the EnRoute token.
     * @return the token
     */
    String getEnRouteToken();

    // Authentication mode related methods
    int getAuthenticationMode();
    /**
     * Takes one of AUTH_MODE_NONE (0), AUTH_MODE_CREDENTIALS (1) or AUTH_MODE_TOKEN (2) from
     * EnRouteConstants. These match the two login methods above.
     */
    void setAuthenticationMode(int mode);

    /**
     * Gets the pickup manager. Manages operations related to pickups.
     * @return pickup manager
     */
    GPickupManager getPickupManager();

    /**
     * Gets the agents manager. Manages all operations related to agents.
     * @return agents manager
     */
    GAgentManager getAgentManager();

    /**
     * Gets the sessions manager.
     * @return session manager
     */
    GSessionManager getSessionManager();

    /**
     * Gets the task manager. Manages all operations related to tasks.
     * @return task manager
     */
    GTaskManager getTaskManager();

    /**
     * Whether the managers are active.
     * @return is active
     */
    boolean isActive();

    // Set the managers as active. An inactive instance
    // will not make server requests and release all activating
    // locks
    void setActive(boolean isActive);

    /**
     * Refresh any items the SDK is monitoring, such as current
     * tickets, locations, and routes.
     */
    void refresh();

    /**
     * Fetches the provider and subscription configuration options
     * configured for this organization
     * @return data
     */
    GOrganization getOrganization();

    /**
     * Attempts to start the SDK.
     * @return started or not
     */
    boolean start();

    /**
     * Stop the SDK.
     */
    void stop();

    /**
     * Whether the SDK has been started.
     * @return started or not
     */
    boolean isStarted();

    /**
     * Get the version of the Briroto SDK.
     * @return sdk version
     */
    String getSdkVersion();

    /**
     * Get the instance of the Briroto core SDK.
     * @return the briroto sdk instance
     */
    GBriroto getBriroto();

    /**
     * Sets a custom message to appear in the notification generated for the service when running in the background.
     */
    void setForegroundNotificationMessage(String message);

    /**
     * Starts or ends the client's shift/tracking.
     * @return success
     */
    boolean toggleOnShift(boolean isOnShift);

    /**
     * Whether the client is on shift.
     * @return if the client is on shift
     */
    boolean isOnShift();

    /**
     * Enables or disables location services around geofences in the tasks tracking task list
     */
    void setSessionsGeofencesEnabled(boolean enableGeofences);

    // Diagnostic data enabled
    void setDiagnosticDataEnabled(boolean enabled);

    // Enables or disables XoA notifications
    void enableXoANotifications(boolean enabled);

    /**
     * Enables or disables remote logging.
     */
    void setRemoteLoggingEnabled(boolean enableLogging);

    /**
     * Override logging levels.
     * @param consoleLevel for device logging
     * @param remoteLevel for remote webServer based logging
     */
    void overrideLoggingLevels(int consoleLevel, int remoteLevel);

    /**
     * Gets current loggedInAgent, null if none is available.
     * @return briroto agent
     */
    GAgent getLoggedInAgent();

    /**
     * Gets current selfAgent, compressed details about loggedInAgent.
     * @return briroto self agent
     */
    GAgent getSelfAgent();

    // Registers a device token for the given platform
    void registerDeviceToken(String deviceToken, String platform);

    /**
     * Gets the diagnostic collector. Allows the sharing of logs etc... associated with this account.
     * @return the diagnostic collector
     */
    GDiagnosticsCollector getDiagnosticsCollector();

    /**
     * Get an EnRoute manager specific health checks report
     * @return the report
     */
    GEnRouteHealthCheck getEnRouteHealthCheck();

    /**
     * Handles a notification that has been sent to the device or is already in the notification bar.
     * @param tag SDK notification tag
     */
    void handleRemoteNotification(String tag);
 }
