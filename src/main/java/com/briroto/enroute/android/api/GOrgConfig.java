package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;

/**
 * Container for low level organizational settings.
 */
public interface GOrgConfig extends GCommon
{
    /**
     * If the sdk should be automatically refreshed on user interaction
     * @return true if in auto refresh mode
     */
    boolean shouldAutoRefresh();

    /**
     * Determines how often (in milliseconds) the SDK refreshes it's data
     * @return rate in milliseconds
     */
    long getAutoRefreshPeriod();

    /**
     * If the SDK should automatically extend briroto tickets associated with tracking tasks approaching
     * their estmated completion time.
     * @return true if SDK will automatically extend tickets
     */
    boolean shouldAutoExtend();

    /**
     * If the SDK should append only to open/visible tickets.
     * @return if the SDK only appends to open/visible tickets.
     */
    boolean shouldAppendToVisibleTicketsOnly();

    /**
     * If the SDK should automatically set the phase of tracking tasks automatically to completed
     * when they resolve to within the geofence of their destination location.
     * @return true if tasks auto complete
     */
    boolean shouldAutoFinish();

    /**
     * How long a tasks auto completes after it enters a geofence around its destination.
     * @return duration in milliseconds
     */
    long getAutoFinishDuration();

    /**
     * If the SDK should continuously track a users location while the SDK is running
     * @return if the location should be kept alive
     */
    boolean shouldKeepLocationAlive();

    /**
     * If a users speed should be shared with the Briroto service.
     * @return true if the user's speed is shared
     */
    boolean shouldShareSpeed();

    /**
     * The default radius for arrival geofences.
     * @return radius in meters
     */
    long getBaseGeofenceRadius();

    /**
     * The default radius for task arrival geofences.
     * @return radius in meters
     */
    long getTaskGeofenceRadius();

    /**
     * The default duration for tasks. Corresponds to arrival geofence trigger times.
     * @return duration in milliseconds
     */
    long getDefaultDuration();

    /**
     * Whether the duration should be confirmed.
     * @return confirm state
     */
    boolean shouldConfirmDuration();

    /**
     * The default travel mode for tasks, will be filled in on tots where the travelmode property was not provided.
     * @return travel mode
     */
    String getDefaultTravelMode();

    /**
     * The duration (milliseconds) where completed tasks will be persisted in the database for historical purpose
     * @return the duration
     */
    long getStopDuration();

    /**
     * How often pings are performed (in milliseconds) to retrieve the estimate time of arrival (ETA).
     * @return the duration in milliseconds
     */
    long getEtaQueryPeriod();

    /**
     * Minimum duration for sessions. Acts as a soft floor - when calculating times for ETA info, etc... this is the allowed lower bound.
     * @return the duration in milliseconds
     */
    long getMinimumSessionDuration();

    /**
     * Enables phase support in the UI and API.
     * @return true if phase support is enabled
     */
    boolean isPhaseSupportEnabled();

    /**
     * Enables signing feedback for nodes that have reached the complete phase.
     * @return true if signature uploads are enabled
     */
    boolean isSignatureUploadEnabled();

    /**
     * Enables photo confirmation uploads for completed tasks.
     * @return true if photo confirmation is enabled
     */
    boolean isPhotoUploadEnabled();

    /**
     * Enables the SDK to manage local user devices and their capabilities
     * @return true if devices are enabled
     */
    boolean isDeviceSupportEnabled();

    /**
     * Enables the remote logging by default
     * @return true if remote logging is enabled
     */
    boolean isRemoteLoggingEnabled();

    /**
     * Force tasks with an arrival within it's geofence to be completed
     * @return true if tasks should be forced to complete
     */
    boolean shouldCompleteArrivedTask();

    /**
     * Whether shifts are enabled
     * @return enable state
     */
    boolean areShiftsEnabled();

    /**
     * Are shifts tied to the driver login state.
     * @return if shifts are tied to driver login state.
     */
    boolean areShiftsTiedToAuth();

    /**
     * Controls whether location services need be enabled around geofences in the task tracking task list
     */
    boolean isSessionGeofenceEnabled();

    /**
     * Whether pickups are enabled
     */
    boolean isPickupEnabled();

    /**
     * Whether pickups should be fetched individually
     * @return fetch state
     */
    boolean shouldFetchIndividualPickups();

    /**
     * Whether pickup arrival notifications should be shown
     * @return show state
     */
    boolean showPickupArrivalNotifications();

    /**
     * Whether pickup started notifications should be shown
     * @return show state
     */
    boolean showPickupStartedNotifications();

    /**
     * Returns if routing is enabled
     * @return enable state
     */
    boolean isRoutingEnabled();

    /**
     * Initial phase
     * @return phase
     */
    String getInitialPhase();

    /**
     * Ordered list of phases to use when creating the phase options list for the pickup
     * @return phase list
     */
    GArray<String> getFetchedPickupPhases();

    /**
     * Ordered list of phases to use when querying for completed pickups
     * @return phase list
     */
    GArray<String> getCompletionPhases();

    /**
     * List of phases with chat enabled
     * @return phase list
     */
    GArray<String> getChatEnabledPhases();

    /**
     * Arrival phase
     * @return phase
     */
    String getArrivalPhase();

    /**
     * Final phase representing complete state
     * @return phase
     */
    String getFinalPhase();

    /**
     * Maximum period allowed to pass before the org automatically cancels tasks that have not reached a complete state.
     * Only tasks that are not active will be terminated.
     * @return period in milliseconds
     */
    long getActiveSessionTimeout();

    /**
     * Configuration between pickup phases and related settings such as the default geofence,
     * auto refresh period and trigger, etc..
     * @return mapping of phases to config
     */
    GHashtable<String, GPhaseConfig> getPhaseConfigMap();

    /**
     * Get global routing related settings
     * @return config
     */
    GPrimitive getRoutingProfile();

    /**
     * Returns a <code>GPrimitive</code> with VOIP settings.
     * @return VOIP settings
     */
    GPrimitive getVoipProfile();

    /**
     * Determines if VOIP calls using phone numbers are allowed.
     * @return true if allowed
     */
    boolean isVoipEnabled();

    /**
     * Returns whether texting the customer is allowed.
     * @return true if allowed
     */
    boolean isAllowedToTextCustomer();

    /**
     * Returns the advanced xoa profile.
     * @return settings
     */
    GPrimitive getAdvancedXoaProfile();

    /**
     * Returns a <code>GPrimitive</code> with tracking notification settings.
     * @return notifications settings
     */
    GPrimitive getTrackingNotificationConfig();

    /**
     * Returns the session controle mode
     * @return the control mode
     */
    String getSessionControlMode();

    /**
     * Automatically complete a tracking task when the agent departs from the task destination
     * @return state
     */
    boolean shouldCompleteAfterTaskDeparture();

    /**
     * Returns a <code>GPrimitive</code> with tracking complete after agent departure settings.
     * @return departure settings
     */
    GPrimitive getCompleteAfterDepartureProfile();

    /**
     * Gets the default visibility to apply to live task tickets.
     * Supported values are <code>"self"</code>, <code>"all"</code>, or <code>"none"</code>
     * @return visibility string
     */
    String getLiveTaskVisibility();

    /**
     * Returns whether the customer cards are enabled.
     * @return true if customer cards are enabled
     */
    boolean areCardsEnabled();

    /**
     * Session mode is enabled if set to true. This mode expects session control mode to be enabled for sessions to start automatically.
     * @return session mode enabled state
     */
    boolean isSessionModeEnabled();

    /**
     * Enables the creation of a return trip to the base location for tracking tasks upon completion of all tasks
     * @return true if creating return trips are enabled
     */
    boolean isSessionReturnTripEnabled();

    /**
     * A sub set of task phases which should disable the driver picker when setting active tasks.
     * @return task phases which disable the picker
     */
    GArray<String> getPickerDisabledTaskPhases();

    /**
     * Task phases that should display within the chat phase drop down.
     * @return list of chat enable task phases
     */
    GArray<String> getChatEnabledTaskPhases();

    /**
     * Whether org is enabled to use schema based app launches.
     * @return flag
     */
    boolean isSchemaLaunch();

    /**
     * Makes a copy of the config in a <code>GPrimitive</code>.
     * @return a primitive copy
     */
    GPrimitive asPrimitive();

    /**
     * @return the branding id, if any.
     */
    String getBrandingId();
}
