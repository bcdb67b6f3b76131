/*
 * Turns an organization's configuration primitive into fixed settings that are read through the
 * GOrgConfig getters. The constructor first sets every field to a default. Then, if a primitive
 * was given, it looks up the top-level sections apps, agent_flow, phases, tasks, sessions,
 * devices, routing, voip, cards, pickups and shifts. It overwrites a field only where both its
 * section and key are present, except that routing, voip and cards read their enabled key whenever
 * the section exists. Phase types become PhaseConfig objects and are also sorted into phase-name
 * lists, and pickup phase settings build further lists. All parsing happens once, in the
 * constructor; the getters only return the stored fields.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GPhaseConfig;

import java.util.Enumeration;

class OrgConfig implements GOrgConfig
{
    /**
     * The primitive given to the constructor, kept as is and handed back by asPrimitive; it is
     * null when the object was built from null.
     */
    private GPrimitive _primitive;
    private boolean _confirmDuration;
    private long _defaultDuration;
    private boolean _autoExtend;
    private boolean _shareSpeed;
    private boolean _phasesEnabled;
    /**
     * Maps each key under phases.types to a PhaseConfig built from that key's sub-primitive; it
     * stays empty when phases or types is absent.
     */
    private GHashtable<String, GPhaseConfig> _phaseConfigMap;
    /**
     * Phase names from phases.completion_options, in the order of the array.
     */
    private GVector<String> _completionPhases;
    /**
     * Pickup phase names whose phases_config entry has chat_enabled set to true, unlike
     * _chatEnabledTaskPhases, which is filled from phase types.
     */
    private GVector<String> _chatEnabledPhases;
    /**
     * Keys of phase types whose PhaseConfig reports isChatEnabled.
     */
    private GVector<String> _chatEnabledTaskPhases;
    /**
     * Keys of phase types whose PhaseConfig reports that it is not enabledInFlow.
     */
    private GVector<String> _pickerDisabledTaskPhases;
    /**
     * Pickup phases to fetch: either the keys marked fetch_enabled, or the four standard phases
     * when no key was marked and a pickups section exists.
     */
    private GVector<String> _fetchedPickupPhases;
    /**
     * Set only when at least one pickup phase has fetch_enabled true; it decides whether the
     * standard pickup phases are added.
     */
    private boolean _customPickupFetch;
    private boolean _sessionModeEnabled;
    private boolean _keepLocationAlive;
    private long _stopDuration;
    private long _etaQueryPeriod;
    /**
     * Keeps the default of -1 unless sessions.active_session_timeout is present, so callers can
     * tell "not configured" apart from any real value.
     */
    private long _activeSessionTimeout;
    private long _minimumSessionDuration;
    private boolean _sessionGeofenceEnabled;
    private boolean _sessionReturnTripEnabled;
    private boolean _devicesEnabled;
    private String _controlMode;
    private boolean _routingEnabled;
    /**
     * Set only when routing is enabled, so it is null both when the routing section is missing and
     * when routing.enabled is false.
     */
    private GPrimitive _routingProfile;
    private long _xoaRadius;
    private boolean _xoaTaskComplete;
    private boolean _completeAfterTaskDeparture;
    private GPrimitive _completeAfterDepartureProfile;
    private long _baseGeofenceRadius;
    private boolean _autoRefreshEnabled;
    private long _autoRefreshPeriod;
    private boolean _autoFinishEnabled;
    private long _autoFinishDuration;
    private String _initialPhase;
    private String _arrivalPhase;
    private String _finalPhase;
    private GPrimitive _advancedXoaProfile;
    private boolean _voipEnabled;
    /**
     * Holds the whole voip section rather than a sub-key, and only when voip.enabled is true.
     */
    private GPrimitive _voipProfile;
    private boolean _pickupsEnabled;
    private boolean _fetchIndividualPickups;
    private boolean _cardsEnabled;
    private boolean _shiftsEnabled;
    private boolean _areShiftsTiedToAuth;
    private boolean _schemaLaunch;
    private GPrimitive _trackingNotificationConfig;
    private String _defaultTravelMode;
    private boolean _showPickupStartedNotifications;
    private boolean _showPickupArrivalNotifications;
    private boolean _remoteLoggingEnabled;
    /**
     * Filled only when phases.types contains the live phase key; otherwise it stays null.
     */
    private String _liveTaskVisibility;
    private boolean _signatureUploadEnabled;
    private boolean _photoUploadEnabled;
    private boolean _allowedToTextCustomer;
    private boolean _appendToVisibleTicketsOnly;
    /**
     * Has no explicit default, so it stays null unless apps.branding_id is present.
     */
    private String _brandingId;


    /**
     * Each section is handled on its own, so a missing section only leaves its own fields at their
     * defaults. The order of sections only matters inside pickups, where the fetch_enabled scan
     * must finish before the standard-phase fallback is checked.
     */
    public OrgConfig(GPrimitive primitive) {

        // Reset the fields to defaults.
        _primitive                            = primitive;
        _confirmDuration                      = true;
        // 60 * 1000 * 60 evaluates to 3,600,000 in int arithmetic, well below overflow, before it
        // is widened to long.
        _defaultDuration                      = 60 * 1000 * 60;
        _autoExtend                           = true;
        _shareSpeed                           = true;
        _phasesEnabled                        = false;
        _phaseConfigMap                       = new GHashtable<String,GPhaseConfig>();
        _completionPhases                     = new GVector<String>();
        _chatEnabledPhases                    = new GVector<String>();
        _chatEnabledTaskPhases                = new GVector<String>();
        _pickerDisabledTaskPhases             = new GVector<String>();
        _fetchedPickupPhases                  = new GVector<String>();
        _customPickupFetch                    = false;
        _sessionModeEnabled                   = false;
        _keepLocationAlive                    = false;
        // 60 * 1000 * 6 evaluates to 360,000.
        _stopDuration                         = 60 * 1000 * 6;
        // Used as the ETA period unless routing.eta_update_interval overrides it: 60 * 1000 =
        // 60,000.
        _etaQueryPeriod                       = 60 * 1000;
        // -1 here and in the next default marks a session timeout or minimum duration that was
        // never configured.
        _activeSessionTimeout                 = -1L;
        _minimumSessionDuration               = -1L;
        _sessionGeofenceEnabled               = true;
        _sessionReturnTripEnabled             = false;
        _devicesEnabled                       = false;
        _controlMode                          = EnRouteConstants.SESSION_CONTROL_MODE_MANUAL();
        _routingEnabled                       = true;
        _routingProfile                       = null;
        _xoaRadius                            = 100;
        _xoaTaskComplete                      = false;
        _completeAfterTaskDeparture           = false;
        _completeAfterDepartureProfile        = null;
        _baseGeofenceRadius                   = 100;
        _autoRefreshEnabled                   = false;
        // Default of 30,000; a configured value is clamped below to 10,000, so
        // getAutoRefreshPeriod never returns less than 10,000.
        _autoRefreshPeriod                    = 1000 * 30;
        _autoFinishEnabled                    = false;
        _autoFinishDuration                   = 0;
        _initialPhase                         = EnRouteConstants.PHASE_PROPERTY_PRE();
        _arrivalPhase                         = EnRouteConstants.PHASE_PROPERTY_ARRIVED();
        _finalPhase                           = EnRouteConstants.PHASE_PROPERTY_COMPLETED();
        _advancedXoaProfile                   = null;
        _voipEnabled                          = false;
        _voipProfile                          = null;
        _pickupsEnabled                       = false;
        _fetchIndividualPickups               = false;
        _cardsEnabled                         = false;
        _shiftsEnabled                        = false;
        _areShiftsTiedToAuth                  = false;
        _schemaLaunch                         = false;
        _trackingNotificationConfig           = null;
        _defaultTravelMode                    = EnRouteConstants.TRAVEL_MODE_DRIVING();
        _showPickupStartedNotifications       = true;
        _showPickupArrivalNotifications       = true;
        _remoteLoggingEnabled                 = false;
        _liveTaskVisibility                   = null;
        _signatureUploadEnabled               = false;
        _photoUploadEnabled                   = false;
        _allowedToTextCustomer                = false;
        _appendToVisibleTicketsOnly           = false;


        // Make sure we have something to parse.
        if (primitive == null) {
            // A null primitive leaves every field at the defaults above, so the getters still
            // return usable values and asPrimitive returns null.
            return;
        }

        // App level values.
        GPrimitive apps = primitive.get(StringLookup.str("apps"));
        // Each apps key is read only if present, so absent keys keep their defaults.
        if (apps != null) {
            if (apps.hasKey(StringLookup.str("branding_id"))) {
                _brandingId = apps.getString(StringLookup.str("branding_id"));
            }
            if (apps.hasKey(StringLookup.str("schema_launch"))) {
                _schemaLaunch = apps.getBool(StringLookup.str("schema_launch"));
            }
            if (apps.hasKey(StringLookup.str("remote_logging"))) {
                _remoteLoggingEnabled = apps.getBool(StringLookup.str("remote_logging"));
            }
        }

        // Agent Flow values.
        GPrimitive agentFlow = primitive.get(StringLookup.str("agent_flow"));
        // Every agent_flow key is guarded by hasKey. Profile-type keys such as
        // complete_task_after_departure_profile, xoa_advanced_profile and
        // location_tracking_app_drawer are stored as raw sub-primitives for callers to interpret.
        if (agentFlow != null) {
            if (agentFlow.hasKey(StringLookup.str("keep_location_alive"))) {
                _keepLocationAlive = agentFlow.getBool(StringLookup.str("keep_location_alive"));
            }
            if (agentFlow.hasKey(StringLookup.str("confirm_duration"))) {
                _confirmDuration = agentFlow.getBool(StringLookup.str("confirm_duration"));
            }
            if (agentFlow.hasKey(StringLookup.str("default_duration"))) {
                _defaultDuration = agentFlow.getLong(StringLookup.str("default_duration"));
            }
            if (agentFlow.hasKey(StringLookup.str("auto_extend"))) {
                _autoExtend = agentFlow.getBool(StringLookup.str("auto_extend"));
            }
            if (agentFlow.hasKey(StringLookup.str("auto_refresh"))) {
                _autoRefreshEnabled = agentFlow.getBool(StringLookup.str("auto_refresh"));
            }
            if (agentFlow.hasKey(StringLookup.str("auto_refresh_period"))) {
                _autoRefreshPeriod = agentFlow.getLong(StringLookup.str("auto_refresh_period"));
                // A configured period below 10,000 is raised to 10,000; for example 5,000 becomes
                // 10,000, while 15,000 is kept.
                if (_autoRefreshPeriod < 1000 * 10) {
                    // Clamp to the minimum refresh period.
                    _autoRefreshPeriod = 1000 * 10;
                }
            }
            if (agentFlow.hasKey(StringLookup.str("share_speed"))) {
                _shareSpeed = agentFlow.getBool(StringLookup.str("share_speed"));
            }
            if (agentFlow.hasKey(StringLookup.str("xoa_radius"))) {
                _xoaRadius = agentFlow.getLong(StringLookup.str("xoa_radius"));
            }
            if (agentFlow.hasKey(StringLookup.str("xoa_task_complete"))) {
                _xoaTaskComplete = agentFlow.getBool(StringLookup.str("xoa_task_complete"));
            }
            if (agentFlow.hasKey(StringLookup.str("complete_task_after_departure"))) {
                _completeAfterTaskDeparture = agentFlow.getBool(StringLookup.str("complete_task_after_departure"));
            }
            if (agentFlow.hasKey(StringLookup.str("complete_task_after_departure_profile"))) {
                _completeAfterDepartureProfile = agentFlow.get(StringLookup.str("complete_task_after_departure_profile"));
            }
            if (agentFlow.hasKey(StringLookup.str("base_radius"))) {
                _baseGeofenceRadius = agentFlow.getLong(StringLookup.str("base_radius"));
            }
            if (agentFlow.hasKey(StringLookup.str("xoa_advanced_profile"))) {
                _advancedXoaProfile = agentFlow.get(StringLookup.str("xoa_advanced_profile"));
            }
            if (agentFlow.hasKey(StringLookup.str("location_tracking_app_drawer"))) {
                _trackingNotificationConfig = agentFlow.get(StringLookup.str("location_tracking_app_drawer"));
            }
            if (agentFlow.hasKey(StringLookup.str("travel_mode"))) {
                _defaultTravelMode = agentFlow.getString(StringLookup.str("travel_mode"));
            }
            if (agentFlow.hasKey(StringLookup.str("allow_to_text_customer"))) {
                _allowedToTextCustomer = agentFlow.getBool(StringLookup.str("allow_to_text_customer"));
            }
            if (agentFlow.hasKey(StringLookup.str("append_to_visible_tickets_only"))) {
                _appendToVisibleTicketsOnly = agentFlow.getBool(StringLookup.str("append_to_visible_tickets_only"));
            }
        }

        // Phase level values.
        GPrimitive phases = primitive.get(StringLookup.str("phases"));
        // The phases section feeds the phase map, the chat-enabled and picker-disabled task lists,
        // the live visibility, the completion list and the initial, arrival and final phase names.
        if (phases != null) {
            if (phases.hasKey(StringLookup.str("enabled"))) {
                _phasesEnabled = phases.getBool(StringLookup.str("enabled"));
            }
            if (phases.hasKey(StringLookup.str("types"))) {
                GPrimitive config = phases.get(StringLookup.str("types"));
                // Lists end up in the order that getKeys enumerates the types, and one type key
                // may land in both lists if it is chat-enabled and not enabled in flow.
                Enumeration<String> keyEnum = config.getKeys();
                while (keyEnum.hasMoreElements()) {
                    String key = keyEnum.nextElement();
                    GPrimitive phaseConfig = config.get(key);
                    // The PhaseConfig parses its own sub-primitive; the same object is both stored
                    // in the map and queried for the lists below.
                    GPhaseConfig phaseConfigObj = new PhaseConfig(phaseConfig);
                    _phaseConfigMap.put(key, phaseConfigObj);

                    if (phaseConfigObj.isChatEnabled()) {
                        _chatEnabledTaskPhases.addElement(key);
                    }
                    if (!phaseConfigObj.enabledInFlow()) {
                        _pickerDisabledTaskPhases.addElement(key);
                    }

                    // If this is the live phase, save the visibility.
                    if (EnRouteConstants.PHASE_PROPERTY_LIVE().equals(key)) {
                        // An explicit visibility string from the live phase wins. Otherwise
                        // isVisible picks between the location-visible and location-hidden ticket
                        // visibility constants, so a present live phase always yields a non-null
                        // value.
                        if (phaseConfigObj.getVisibility() != null) {
                            _liveTaskVisibility = phaseConfigObj.getVisibility();
                        } else if (phaseConfigObj.isVisible()) {
                            _liveTaskVisibility = BrirotoConstants.TICKET_VISIBILITY_LOCATION_VISIBLE();
                        } else {
                            _liveTaskVisibility = BrirotoConstants.TICKET_VISIBILITY_LOCATION_HIDDEN();
                        }
                    }
                }
            }
            if (phases.hasKey(StringLookup.str("completion_options"))) {
                GPrimitive config = phases.get(StringLookup.str("completion_options"));
                GArray<GPrimitive> array = config.getArray();
                // Each element of the completion_options array is read with getString and
                // appended, so duplicates in the array are kept.
                for (GPrimitive phase : array) {
                    _completionPhases.addElement(phase.getString());
                }
            }
            if (phases.hasKey(StringLookup.str("auto_finish"))) {
                _autoFinishEnabled = phases.getBool(StringLookup.str("auto_finish"));
            }
            if (phases.hasKey(StringLookup.str("auto_finish_duration"))) {
                _autoFinishDuration = phases.getLong(StringLookup.str("auto_finish_duration"));
            }
            // The initial, arrival and final phase names fall back to the pre, arrived and
            // completed phase constants when these keys are absent.
            if (phases.hasKey(StringLookup.str("initial"))) {
                _initialPhase = phases.getString(StringLookup.str("initial"));
            }
            if (phases.hasKey(StringLookup.str("arrival"))) {
                _arrivalPhase = phases.getString(StringLookup.str("arrival"));
            }
            if (phases.hasKey(StringLookup.str("final"))) {
                _finalPhase = phases.getString(StringLookup.str("final"));
            }
        }

        // Worker tasks.
        GPrimitive tasks = primitive.get(StringLookup.str("tasks"));
        if (tasks != null) {
            // Signature and photo flags sit one level deeper, under tasks.image_upload, and each
            // is read only if present.
            if (tasks.hasKey(StringLookup.str("image_upload"))) {
                GPrimitive imageUpload = tasks.get(StringLookup.str("image_upload"));
                if (imageUpload.hasKey(StringLookup.str("signature"))) {
                    _signatureUploadEnabled = imageUpload.getBool(StringLookup.str("signature"));
                }
                if (imageUpload.hasKey(StringLookup.str("photo"))) {
                    _photoUploadEnabled = imageUpload.getBool(StringLookup.str("photo"));
                }
            }
        }

        // Session values.
        GPrimitive sessions = primitive.get(StringLookup.str("sessions"));
        // Session durations are stored exactly as configured; only the refresh period gets a
        // clamp.
        if (sessions != null) {
            if (sessions.hasKey(StringLookup.str("enabled"))) {
                _sessionModeEnabled = sessions.getBool(StringLookup.str("enabled"));
            }
            if (sessions.hasKey(StringLookup.str("stop_duration"))) {
                _stopDuration = sessions.getLong(StringLookup.str("stop_duration"));
            }
            if (sessions.hasKey(StringLookup.str("active_session_timeout"))) {
                _activeSessionTimeout = sessions.getLong(StringLookup.str("active_session_timeout"));
            }
            if (sessions.hasKey(StringLookup.str("control_mode"))) {
                _controlMode = sessions.getString(StringLookup.str("control_mode"));
            }
            if (sessions.hasKey(StringLookup.str("minimum_duration"))) {
                _minimumSessionDuration = sessions.getLong(StringLookup.str("minimum_duration"));
            }
            if (sessions.hasKey(StringLookup.str("session_geofence_enabled"))) {
                _sessionGeofenceEnabled = sessions.getBool(StringLookup.str("session_geofence_enabled"));
            }
            if (sessions.hasKey(StringLookup.str("session_return_trip_enabled"))) {
                _sessionReturnTripEnabled = sessions.getBool(StringLookup.str("session_return_trip_enabled"));
            }
        }

        // Device values.
        GPrimitive devices = primitive.get(StringLookup.str("devices"));
        if (devices != null) {
            if (devices.hasKey(StringLookup.str("enabled"))) {
                _devicesEnabled = devices.getBool(StringLookup.str("enabled"));
            }
        }

        // Routing values.
        GPrimitive routing = primitive.get(StringLookup.str("routing"));
        if (routing != null) {
            // Unlike most keys, enabled is read without a hasKey check whenever a routing section
            // exists.
            _routingEnabled = routing.getBool(StringLookup.str("enabled"));
            if (_routingEnabled) {
                // The profile is only fetched when routing is on, so turning routing off also
                // clears any profile the section contains.
                _routingProfile = routing.get(StringLookup.str("profile"));
            }
            // The ETA interval is read whether or not routing is enabled.
            if (routing.hasKey(StringLookup.str("eta_update_interval"))) {
                _etaQueryPeriod = routing.getLong(StringLookup.str("eta_update_interval"));
            }
        }

        // VOIP values.
        GPrimitive voip = primitive.get(StringLookup.str("voip"));
        if (voip != null) {
            // As with routing, enabled is read directly once the voip section exists.
            _voipEnabled = voip.getBool(StringLookup.str("enabled"));
            if (_voipEnabled) {
                // The voip section itself serves as the profile, and it is kept only when voip is
                // enabled.
                _voipProfile = voip;
            }
        }

        // Cards values.
        GPrimitive cards = primitive.get(StringLookup.str("cards"));
        if (cards != null) {
            // The cards section contributes only this flag, read without a hasKey check.
            _cardsEnabled = cards.getBool(StringLookup.str("enabled"));
        }

        // Pickups values.
        GPrimitive pickups = primitive.get(StringLookup.str("pickups"));
        if (pickups != null) {
            if (pickups.hasKey(StringLookup.str("enabled"))) {
                _pickupsEnabled = pickups.getBool(StringLookup.str("enabled"));
            }
            // Every key under phases_config is checked for two flags. chat_enabled true adds the
            // key to the pickup chat list, and fetch_enabled true adds it to the fetch list and
            // marks the fetch as custom.
            if (pickups.hasKey(StringLookup.str("phases_config"))) {
                GPrimitive config = pickups.get(StringLookup.str("phases_config"));
                Enumeration<String> keyEnum = config.getKeys();
                while (keyEnum.hasMoreElements()) {
                    String key = keyEnum.nextElement();
                    GPrimitive phaseConfig = config.get(key);
                    if (phaseConfig.hasKey(StringLookup.str("chat_enabled"))) {
                        if (phaseConfig.getBool(StringLookup.str("chat_enabled"))) {
                            _chatEnabledPhases.addElement(key);
                        }
                    }
                    // For example, if only "arrived" has fetch_enabled true, _fetchedPickupPhases
                    // ends up as just that one key and the standard phases below are skipped.
                    if (phaseConfig.hasKey(StringLookup.str("fetch_enabled"))) {
                        if (phaseConfig.getBool(StringLookup.str("fetch_enabled"))) {
                            _customPickupFetch = true;
                            _fetchedPickupPhases.addElement(key);
                        }
                    }
                }
            }
            if (pickups.hasKey(StringLookup.str("fetch_individual"))) {
                _fetchIndividualPickups = pickups.getBool(StringLookup.str("fetch_individual"));
            }
            // The fallback adds the live, arrived, not-completed and completed phases in that
            // order. It runs only inside a present pickups section, so with no pickups section the
            // fetch list stays empty.
            if (!_customPickupFetch) {
                // If no custom phases selected to fetch then the typical STANDARD phases are used for pickups.
                _fetchedPickupPhases.addElement(EnRouteConstants.PHASE_PROPERTY_LIVE());
                _fetchedPickupPhases.addElement(EnRouteConstants.PHASE_PROPERTY_ARRIVED());
                _fetchedPickupPhases.addElement(EnRouteConstants.PHASE_PROPERTY_NOT_COMPLETED());
                _fetchedPickupPhases.addElement(EnRouteConstants.PHASE_PROPERTY_COMPLETED());
            }
        }

        // Shifts values.
        GPrimitive shifts = primitive.get(StringLookup.str("shifts"));
        if (shifts != null) {
            // Both shift flags default to false and are read only when their keys exist.
            if (shifts.hasKey(StringLookup.str("enabled"))) {
                _shiftsEnabled = shifts.getBool(StringLookup.str("enabled"));
            }
            if (shifts.hasKey(StringLookup.str("tie_to_auth"))) {
                _areShiftsTiedToAuth = shifts.getBool(StringLookup.str("tie_to_auth"));
            }
        }
    }

    @Override
    public GPrimitive asPrimitive() { return _primitive; }

    @Override
    public String getBrandingId() { return _brandingId; }

    @Override
    public boolean isSchemaLaunch() { return _schemaLaunch; }

    @Override
    public boolean shouldConfirmDuration() { return _confirmDuration; }

    @Override
    public long getDefaultDuration() { return _defaultDuration; }

    @Override
    public boolean shouldAutoExtend() { return _autoExtend; }

    @Override
    public boolean shouldShareSpeed() { return _shareSpeed; }

    @Override
    public boolean isPhaseSupportEnabled() { return _phasesEnabled; }

    /**
     * Returns the map filled during construction, keyed by phase type.
     */
    @Override
    public GHashtable<String,GPhaseConfig> getPhaseConfigMap() { return _phaseConfigMap; }

    @Override
    public GArray<String> getCompletionPhases() { return _completionPhases; }

    @Override
    public GArray<String> getChatEnabledPhases() { return _chatEnabledPhases; }

    @Override
    public GArray<String> getChatEnabledTaskPhases() { return _chatEnabledTaskPhases; }

    @Override
    public GArray<String> getPickerDisabledTaskPhases() { return _pickerDisabledTaskPhases; }

    /**
     * May hold configured fetch phases, the four standard phases, or nothing, as decided in the
     * constructor's pickups block.
     */
    @Override
    public GArray<String> getFetchedPickupPhases() { return _fetchedPickupPhases; }

    @Override
    public boolean isSessionModeEnabled() { return _sessionModeEnabled; }

    @Override
    public boolean isSessionGeofenceEnabled() { return _sessionGeofenceEnabled; }

    @Override
    public boolean isSessionReturnTripEnabled() { return _sessionReturnTripEnabled; }

    @Override
    public boolean shouldKeepLocationAlive() { return _keepLocationAlive; }

    /**
     * Returns routing.eta_update_interval if it was present, else 60,000.
     */
    @Override
    public long getEtaQueryPeriod() { return _etaQueryPeriod; }

    @Override
    public long getStopDuration() { return _stopDuration; }

    /**
     * Returns -1 unless sessions.active_session_timeout was configured.
     */
    @Override
    public long getActiveSessionTimeout() { return _activeSessionTimeout; }

    @Override
    public String getSessionControlMode() { return _controlMode; }

    /**
     * Returns -1 unless sessions.minimum_duration was configured.
     */
    @Override
    public long getMinimumSessionDuration() { return _minimumSessionDuration; }

    @Override
    public boolean isDeviceSupportEnabled() { return _devicesEnabled; }

    @Override
    public boolean isRoutingEnabled() { return _routingEnabled; }

    @Override
    public GPrimitive getRoutingProfile() { return _routingProfile; }

    @Override
    public long getBaseGeofenceRadius() { return _baseGeofenceRadius; }

    /**
     * Backed by agent_flow.xoa_radius, default 100.
     */
    @Override
    public long getTaskGeofenceRadius() { return _xoaRadius; }

    @Override
    public GPrimitive getAdvancedXoaProfile() { return _advancedXoaProfile; }

    /**
     * Backed by agent_flow.xoa_task_complete.
     */
    @Override
    public boolean shouldCompleteArrivedTask() { return _xoaTaskComplete; }

    @Override
    public boolean shouldCompleteAfterTaskDeparture() { return _completeAfterTaskDeparture; }

    @Override
    public GPrimitive getCompleteAfterDepartureProfile() { return _completeAfterDepartureProfile; }

    @Override
    public boolean shouldAutoRefresh() { return _autoRefreshEnabled; }

    /**
     * At least 10,000: either the 30,000 default or a configured value after clamping.
     */
    @Override
    public long getAutoRefreshPeriod() { return _autoRefreshPeriod; }

    @Override
    public boolean shouldAutoFinish() { return _autoFinishEnabled; }

    /**
     * Returns 0 unless phases.auto_finish_duration was configured.
     */
    @Override
    public long getAutoFinishDuration() { return _autoFinishDuration; }

    @Override
    public String getInitialPhase() { return _initialPhase; }

    @Override
    public String getArrivalPhase() { return _arrivalPhase; }

    @Override
    public String getFinalPhase() { return _finalPhase; }

    @Override
    public boolean isVoipEnabled() { return _voipEnabled; }

    /**
     * Returns the whole voip section when voip was enabled, else null.
     */
    @Override
    public GPrimitive getVoipProfile() { return _voipProfile; }

    @Override
    public boolean isPickupEnabled() { return _pickupsEnabled; }

    @Override
    public boolean shouldFetchIndividualPickups() { return _fetchIndividualPickups; }

    @Override
    public boolean areCardsEnabled() { return _cardsEnabled; }

    @Override
    public boolean areShiftsEnabled() { return _shiftsEnabled; }

    @Override
    public boolean areShiftsTiedToAuth() { return _areShiftsTiedToAuth; }

    @Override
    public GPrimitive getTrackingNotificationConfig() { return _trackingNotificationConfig; }

    @Override
    public String getDefaultTravelMode() { return _defaultTravelMode; }

    /**
     * No config key sets this flag or the next one, so both return their constructor value of
     * true.
     */
    @Override
    public boolean showPickupStartedNotifications() { return _showPickupStartedNotifications; }

    @Override
    public boolean showPickupArrivalNotifications() { return _showPickupArrivalNotifications; }

    @Override
    public boolean isRemoteLoggingEnabled() { return _remoteLoggingEnabled; }

    /**
     * Null unless phases.types held the live phase key.
     */
    @Override
    public String getLiveTaskVisibility() { return _liveTaskVisibility; }

    @Override
    public boolean isSignatureUploadEnabled() { return _signatureUploadEnabled; }

    @Override
    public boolean isPhotoUploadEnabled() { return _photoUploadEnabled; }

    @Override
    public boolean isAllowedToTextCustomer() { return _allowedToTextCustomer; }

    @Override
    public boolean shouldAppendToVisibleTicketsOnly() { return _appendToVisibleTicketsOnly; }
}
