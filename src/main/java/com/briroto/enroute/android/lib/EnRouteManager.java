/*
 * Coordinates one SDK session around a shared event source, a lazily built request manager and the
 * platform wrapper in _briroto. start() prepares the diagnostics collector and request manager,
 * then either asks the host for a token or, with a stored token, begins the initial sync: org and
 * agent profiles are fetched, and only when both have arrived does initBriroto start the platform,
 * ticket listeners, auto-extender, auto-refresher and phase support. Sub-managers are created by
 * their getters and started there whenever the manager is started. Logout flows end in
 * logoutSucceeded, which tears everything down through stopInternal; after a started stop the
 * source is dropped and the instance refuses to start again. Every public event goes out through
 * eventsOccurred with event type 1 and a distinct power-of-two code.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GPredefinedMessage;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.GJobQueue;
import com.briroto.android.lib.GUserMessage;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GAgentManager;
import com.briroto.enroute.android.api.GDiagnosticsCollector;
import com.briroto.enroute.android.api.GEnRouteHealthCheck;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GOrganization;
import com.briroto.enroute.android.api.GPickupManager;
import com.briroto.enroute.android.api.GSessionManager;
import com.briroto.enroute.android.api.GTask;
import com.briroto.enroute.android.api.GTaskManager;

/*pp*/ class EnRouteManager implements GEnRouteManagerPrivate {
    /**
     * Platform wrapper, assigned only in the constructor in this class; the platform object it
     * exposes through getBriroto() exists only after _briroto.start, which is why teardownBriroto
     * and updateDefaultTravelMode test it for null first.
     */
    protected Briroto _briroto;
    /**
     * Count of setActive(true) calls not yet matched by setActive(false); it is clamped at zero,
     * so surplus false calls never drive it negative.
     */
    private int _activeReferences = 0;
    /**
     * True only from the assignment inside start() until stopInternal finishes a started stop;
     * most entry points gate on it through isStarted().
     */
    private boolean _started;
    /**
     * Shared listener list. It becomes null at the end of a started stop, which is how start()
     * detects a reused instance and why every listener method here checks it for null.
     */
    private GSource _commonSource;
    private GHandler _handler;
    private GContextHolder _contextHolder;
    /**
     * _organization and _agent are filled by the profile callbacks; both must be non-null before
     * initBriroto runs, and stopInternal clears both so refresh, toggleOnShift and the sub-manager
     * getters treat the manager as not loaded.
     */
    private GOrganizationPrivate _organization;
    private GAgentPrivate _agent;
    private DepartureListener _departureListener;
    private GDiagnosticsCollectorPrivate _diagnosticsCollector;
    private PlatformListener _platformListener;
    private TicketListener _ticketListener;
    /**
     * Non-null exactly while auto-extend is enabled; enableAutoExtend creates, registers,
     * unregisters and drops it.
     */
    private TicketExtender _ticketExtender;
    private GTaskManagerPrivate _taskManager;
    private GPickupManagerPrivate _pickupManager;
    private GAgentManagerPrivate _agentManager;
    private GSessionManagerPrivate _sessionManager;
    private GRequestManager _requestManager;
    private GEnRouteHealthCheckPrivate _enRouteHealthCheck;
    /**
     * Non-null only while the org config asks for auto-refresh; setActive also enables or disables
     * it as the active count crosses zero.
     */
    private AutoRefresher _periodicRefresher;
    /**
     * Set by initBriroto and cleared by the first platformWasSynced call that sees it, so the
     * post-sync work runs once per platform start.
     */
    private boolean _waitingForSync;
    /**
     * Non-null exactly while phase support is on; triggerXoAUpdate uses it only as that on/off
     * flag.
     */
    private XoAListener _xoAListener;
    private EventLogger _eventLogger;
    /**
     * Computed once per instance from a generated device id with its dashes removed.
     */
    private String _processId;
    /**
     * Gate against overlapping logins: cleared when a login begins or a stored token is used, and
     * set again by requestUpdatedToken or by a logout that completes without pending token
     * unregistration.
     */
    private boolean _loginAvailable;
    private TokenStorage _storage;
    private boolean _sessionsGeofencesEnabled;
    /**
     * Holds 1 from the constructor until updateDefaultTravelMode replaces it from the agent
     * setting or, failing that, the org setting.
     */
    private int _defaultTravelMode;
    /**
     * 0 means no mode chosen yet; loginWithCredentials accepts only 1, loginWithToken only 2, and
     * orgAndAgentLoaded reports login completion itself only for 2. It can only change while
     * stopped.
     */
    private int _authMode;
    /**
     * Passed to every org profile call built here, so a change affects the next such call only.
     */
    private boolean _includeRootFields;

    /**
     * Creates the manager.
     *
     * @param contextHolder Holds the Android context used by the Briroto platform and the request manager
     */
    public EnRouteManager(GContextHolder contextHolder) {
        // The handler is created before the common source because the source is constructed with
        // it; the process id is generated once and kept for the life of the instance.
        _contextHolder = contextHolder;
        _eventLogger = null;
        _handler = LibFactory.createHandler();
        _commonSource = new CommonSource(StringLookup.str("EnRouteManager"), _handler);
        _briroto = new Briroto(contextHolder);
        _processId = generateProcessId();
        _waitingForSync = false;
        _started = false;
        _loginAvailable = true;
        _sessionsGeofencesEnabled = true;
        _includeRootFields = false;
        _authMode = 0;
        _defaultTravelMode = 1;
    }

    @Override
    public String getSdkVersion() {
        return new StringBuilder(10).append("2.109.300").toString();
    }

    /**
     * Goes through the lazy getter, so the version can be recorded before start(); the collector
     * created here is the one start() later starts, until a stop drops it.
     */
    @Override
    public void setVersion(String platform, String versionName) {
        ((GDiagnosticsCollectorPrivate) getDiagnosticsCollector()).setVersion(platform, versionName);
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        // Both failures are logged and ignored rather than thrown. The URL is stored on the
        // request manager, which getRequestManager creates on demand if none exists yet.
        if( null == baseUrl ) {
            Helpers.log(4, Helpers.staticString("EnRouteManager setBaseUrl() failed: baseUrl must not be null"));
            return;
        }

        if( isStarted() ) {
            Helpers.log(4, Helpers.staticString("EnRouteManager setBaseUrl() failed: EnRouteManager already started"));
            return;
        }
        getRequestManager().setBaseUrl(baseUrl);
    }

    @Override
    public String getBaseUrl() {
        return getRequestManager().getBaseUrl();
    }

    @Override
    public void setAuthenticationMode(int authMode) {
        // Only accepted while stopped, because start() hands _authMode to the request manager when
        // it starts it.
        if( isStarted() ) {
            Helpers.log(4, Helpers.staticString("EnRouteManager setAuthenticationMode() failed: EnRouteManager already started"));
            return;
        }
        _authMode = authMode;
    }

    @Override
    public int getAuthenticationMode() {
        return _authMode;
    }

    @Override
    public void registerDeviceToken( String token, String type ) {
        // The wrapper takes the type before the token, the reverse of this method's parameter
        // order.
        _briroto.registerDeviceToken( type, token );
    }

    @Override
    public void handleRemoteNotification( String xoaXml ) {
        // Notifications arriving before start() are dropped with a log, not queued for later.
        if( false == isStarted() ) {
            Helpers.log(3, Helpers.staticString("EnRouteManager handleRemoteNotification() not processed: EnRouteManager not started"));
            return;
        }

        // Retry all pending jobs before handling the notification.
        getRequestManager().getJobQueue().retryAll( false );

        _briroto.handleRemoteNotification(xoaXml);
    }

    @Override
    public boolean isLoginNeeded() {
        return getRequestManager().isLoginNeeded();
    }

    /**
     * Checks run in a fixed order: started, login gate, mode 1. Only after all pass is the gate
     * closed, so a second call while the first login is in flight is refused.
     */
    @Override
    public boolean loginWithCredentials(String username,String password) {
        if( false == isStarted() ) {
            Helpers.log(4, Helpers.staticString(" EnRouteManagerloginWithCredentials() failed: EnRouteManager not started"));
            return false;
        }
        if(false == _loginAvailable ) {
            Helpers.log(4, Helpers.staticString("EnRouteManager loginWithCredentials() failed: Must peform logout first"));
            return false;
        }
        if( 1 != getAuthenticationMode()) {
            Helpers.log(4, Helpers.staticString("EnRouteManager loginWithCredentials() failed: Authentication Mode not set to AUTH_MODE_CREDENTIALS"));
            return false;
        }
        _loginAvailable = false;
        // Unlike the token path, the job queue watchdog is started here before the login call; on
        // the token path it is started later by beginInitialSync.
        getRequestManager().startJobQueueWatchdog();
        getRequestManager().login(username, password);
        return true;
    }

    @Override
    public boolean loginWithToken(String token, long expireTime) {
        if( false == isStarted() ) {
            Helpers.log(4, Helpers.staticString("EnRouteManager loginWithToken() failed: EnRouteManager not started"));
            return false;
        }
        if( false == _loginAvailable ) {
            Helpers.log(4, Helpers.staticString("EnRouteManager loginWithToken() failed: Must peform logout first"));
            return false;
        }
        if( 2 != getAuthenticationMode()) {
            Helpers.log(4, Helpers.staticString("EnRouteManager loginWithToken() failed: Authentication Mode not set to AUTH_MODE_TOKEN"));
            return false;
        }
        // Empty tokens are rejected before the expiry test, so the request manager only sees
        // non-empty tokens.
        if(Helpers.isEmpty(token)) {
            Helpers.log(4, Helpers.staticString("EnRouteManager loginWithToken() failed: Token is empty"));
            return false;
        }
        // The request manager decides whether the expiry leaves enough time; a too-early expiry is
        // refused before any login state changes.
        if(false == getRequestManager().isExpireTimeValid(expireTime)) {
            Helpers.log(4, Helpers.staticString("EnRouteManager loginWithToken() failed: expire_time is too soon"));
            return false;
        }
        // The gate closes only after every check passes, so a rejected call leaves a later login
        // possible.
        _loginAvailable = false;
        getRequestManager().login(token, expireTime);
        return true;
    }

    /**
     * Reached from start() when a stored token is valid and from loginSucceeded; the watchdog
     * started here is stopped in orgAndAgentLoaded once both profiles have arrived.
     */
    @Override
    public void beginInitialSync() {
        // Start the job queue watchdog and load org/agent profiles
        getRequestManager().startJobQueueWatchdog();
        loadOrgAndAgent();
    }

    @Override
    public void logout( int reason ) {
        logout(reason, true);
    }

    /**
     * Ignored entirely when no login is held, even on a stopped manager. A stopped manager takes
     * logoutFromStopped, which works without a running platform.
     */
    @Override
    public void logout( int reason, boolean clearDeviceTokens ) {
        if(isLoginNeeded()) {
            Helpers.log(3, Helpers.staticString("EnRouteManager logout() failed: Agent is already logged out"));
            return;
        }

        if( false == isStarted() ) {
            logoutFromStopped(reason, clearDeviceTokens);
            return;
        }

        logoutInternal(reason, clearDeviceTokens);
    }

    private void logoutInternal( int reason ) {
        logoutInternal(reason, true);
    }

    /**
     * With clearDeviceTokens false the count is 0, so logout runs at once. The unregister call
     * happens before the started check, but the logout itself only proceeds while started.
     */
    private void logoutInternal( int reason, boolean clearDeviceTokens ) {
        int unregistered = (clearDeviceTokens ? _briroto.unregisterAllDeviceTokens() : 0);

        if( _started ) {
            // When tokens are still being unregistered, the login gate stays closed until that
            // logout finishes.
            if( unregistered > 0 ) {
                // Tokens being unregistered, logout once the unregistration completes
                _platformListener.logoutAfterPushUnregister(unregistered, reason);
            } else {
                // Tear down org/agent specific resources
                performLogout( reason );

                // Allow new login attempt
                _loginAvailable = true;
            }
        }
    }

    /**
     * Order matters: _started is set before the event logger and collector start, so sub-manager
     * getters called during startup start their managers; the collector starts before the request
     * manager, and the started event is sent before the token check may send
     * authentication-needed.
     */
    @Override
    public boolean start() {
        Helpers.log(3, Helpers.staticString("EnRouteManager start()"));

        if( isStarted() ) {
            Helpers.log(3, Helpers.staticString("EnRouteManager failed to start: EnRouteManager is already started"));
            return false;
        }

        // We cannot restart an EnRouteManager because we have thrown away source data
        // This is really here to prevent re-use of an EnRouteMangager after calling stop()
        if(null == _commonSource) {
            Helpers.log(4, Helpers.staticString("EnRouteManager failed to start: Cannot re-use the same instance of EnRouteManager after it is stopped"));
            return false;
        }

        // Mode 0 is allowed only when a stored token exists; for example mode 0 with a stored
        // credentials token starts, and the request manager then takes the token's own mode while
        // _authMode stays 0.
        if( (0 == _authMode) && getRequestManager().isLoginNeeded()) {
            Helpers.log(4, Helpers.staticString("EnRouteManager failed to start: Authentication Mode must be set first"));
            return false;
        }

        // Set before the calls below because getTaskManager and the other getters only start their
        // managers when isStarted() is true.
        _started = true;

        // Only start the event logger if debug logging is enabled, and
        // logging isn't already enabled
        startEventLoggerIfNeeded();

        // Start diagnostics collector before Request Manager
        ((GDiagnosticsCollectorPrivate) getDiagnosticsCollector()).start(Helpers.wrapThis(this), _contextHolder);
        getRequestManager().start(_authMode);

        started();

        // Check if login required
        if( getRequestManager().isLoginNeeded() ) {
            // Request a token from host application
            requestUpdatedToken();
        } else {
            // Use the authentication mode of the stored token
            final GStoredToken storedToken = getRequestManager().getStoredToken();
            // The stored token is assumed present here, since the request manager reported that no
            // login is needed.
            getRequestManager().setAuthenticationMode(storedToken.getAuthenticationMode());
            // Closes the login gate because a session already exists; a login call now would be
            // refused until logout or a token request.
            _loginAvailable = false;
            beginInitialSync();
        }
        return true;
    }

    @Override
    public void stop() {
        // Passes false to the platform stop, while logoutSucceeded passes true.
        stopInternal(false);
    }

    /**
     * The request manager is stopped and dropped even when not started, so a later
     * getRequestManager builds a new one. The Briroto platform is torn down in both paths as well.
     */
    private void stopInternal(boolean teardown) {
        // The request manager is stopped and dropped before the started check, so even a stopped
        // manager loses it and the next getRequestManager builds a fresh one.
        if (_requestManager != null) {
            _requestManager.stop();
            _requestManager = null;
        }
        if( false == isStarted() ) {
            teardownBriroto(teardown);
            Helpers.log(3, Helpers.staticString("EnRouteManager failed to stop: already stopped"));
            return;
        }
        // Listeners are removed from the sub-managers before those are stopped and nulled, since
        // stopEventLogger reads the fields directly.
        stopEventLogger();
        if (_sessionManager != null) {
            _sessionManager.stop();
            _sessionManager = null;
        }

        if (_taskManager != null) {
            _taskManager.stop();
            _taskManager = null;
        }

        if (_agentManager != null) {
            _agentManager.stop();
            _agentManager = null;
        }

        if (_pickupManager != null) {
            _pickupManager.stop();
            _pickupManager = null;
        }

        if (_diagnosticsCollector != null) {
            _diagnosticsCollector.stop();
            _diagnosticsCollector = null;
        }

        if (_enRouteHealthCheck != null) {
            _enRouteHealthCheck.stop();
            _enRouteHealthCheck = null;
        }

        // Platform teardown comes after the sub-managers stop, so none of them receives platform
        // events during shutdown.
        teardownBriroto(teardown);

        // Cleared before the stopped event so listeners that query isStarted() during it see
        // false.
        _started = false;

        stopped();

        // Manual house cleaning
        CommonSource.removeAllListeners(_commonSource);
        // Listeners are removed only after the stopped event, so they still receive it; nulling
        // the source is what makes start() refuse this instance afterwards.
        _commonSource = null;
        _organization = null;
        _agent = null;
    }

    @Override
    public boolean isStarted() {
        return _started;
    }

    @Override
    public void setActive(boolean active) {
        // Example: true, true gives 2 and only the first call activates; false gives 1 and nothing
        // changes; false gives 0 and everything deactivates. A surplus false at 0 clamps back to 0
        // and repeats the deactivation.
        _activeReferences += active ? 1 : -1;
        if( _activeReferences <= 0 ) {
            _activeReferences = 0;
            // This runs even before the platform is started; initBriroto applies the current count
            // once the platform exists.
            _briroto.setBrirotoActive(false);

            if( isStarted() ) {
                GJobQueue jobQueue = getRequestManager().getJobQueue();
                if( null != jobQueue ) {
                    jobQueue.setActive(false);
                }
            }

            if( null != _periodicRefresher ) {
                _periodicRefresher.disable();
            }
        } else if( (1 == _activeReferences) && active ) {
            // Only the transition from 0 to 1 on a true call activates, so repeated true calls do
            // not re-enable anything.
            _briroto.setBrirotoActive(true);

            if( isStarted() ) {
                GJobQueue jobQueue = getRequestManager().getJobQueue();
                if( null != jobQueue ) {
                    jobQueue.setActive(true);
                }
            }

            if( null != _periodicRefresher ) {
                _periodicRefresher.enable();
            }
        }
    }

    @Override
    public boolean isActive() {
        return (_activeReferences > 0);
    }

    @Override
    public void refresh() {
        // Runs only with a loaded org and agent and a live login; the config decides whether
        // pickups are fetched one by one.
        if( isStarted() && (null != _organization) && (null != _agent) && !getRequestManager().isLoginNeeded() ) {
            boolean fetchIndividualPickupRecords = _organization.getConfig().shouldFetchIndividualPickups();

            refresh(fetchIndividualPickupRecords);
        }
    }

    @Override
    public void refresh(boolean fetchIndividualPickupRecords) {
        if( isStarted() && (null != _organization) && (null != _agent) && !getRequestManager().isLoginNeeded() ) {
            GOrgConfig config = _organization.getConfig();

            // Exactly one target is refreshed, by precedence: session mode wins over pickups, and
            // tasks are refreshed only when neither is enabled.
            if( config.isSessionModeEnabled() ) {
                getSessionManager().refresh();
            } else if( config.isPickupEnabled() ) {
                // Update current pickup
                ((GPickupManagerPrivate) getPickupManager()).refresh(fetchIndividualPickupRecords);
            } else {
                // Just refresh tasks
                getTaskManager().refresh();
            }
        }
    }

    @Override
    public GOrganization getOrganization() {
        return _organization;
    }

    @Override
    public GAgent getSelfAgent() {
        return _agent;
    }

    @Override
    public GAgent getLoggedInAgent() {
        return getSelfAgent();
    }

    /**
     * A stop sets the field to null, so the next call after a restart builds a new manager; one
     * created while stopped is started here on the first call after start().
     */
    @Override
    public GTaskManager getTaskManager() {
        // Lazy init
        if( null == _taskManager ) {
            _taskManager = new TaskManager(Helpers.wrapThis(this));
        }

        // Restart and re-fetch if enRoute restarted
        if( isStarted() && (false == _taskManager.isStarted()) ) {
            // The manager is started by this getter, not by start(), so it stays stopped until
            // something calls the getter while running.
            _taskManager.start();
        }

        return _taskManager;
    }

    @Override
    public GAgentManager getAgentManager() {
        // Lazy init
        if( null == _agentManager ) {
            _agentManager = new AgentManager(Helpers.wrapThis(this));
        }

        // Restart and re-fetch if enRoute restarted
        if( isStarted() && (null != _organization) && (false == _agentManager.isStarted()) ) {
            // Needs a loaded organization; before the org profile arrives the agent manager is
            // returned unstarted.
            _agentManager.start(_organization);
        }

        return _agentManager;
    }

    @Override
    public GSessionManager getSessionManager() {
        // Lazy init
        if( null == _sessionManager ) {
            _sessionManager = new SessionManager(Helpers.wrapThis(this));
        }

        // Restart and re-fetch if enRoute restarted
        if( isStarted() && (null != _organization) && _organization.getConfig().isSessionModeEnabled() && (false == _sessionManager.isStarted()) ) {
            // Starts only for orgs with session mode enabled, so in other orgs the returned
            // manager stays unstarted.
            _sessionManager.start();
        }

        return _sessionManager;
    }

    @Override
    public GRequestManager getRequestManager() {
        // Lazy init
        if( null == _requestManager ) {
            // Only constructed here; start() or logoutFromStopped starts it.
            _requestManager = new RequestManager(Helpers.wrapThis(this), _contextHolder);
        }

        return _requestManager;
    }

    @Override
    public GDiagnosticsCollector getDiagnosticsCollector() {
        // Lazy init
        if( null == _diagnosticsCollector ) {
            // Not started here; start() starts it with this manager and the context holder.
            _diagnosticsCollector = new DiagnosticsCollector();
        }

        return _diagnosticsCollector;
    }

    @Override
    public GPickupManager getPickupManager() {
        // Lazy initialization (pattern applied to other managers)
        if (null == _pickupManager) {
            _pickupManager = new PickupManager(Helpers.wrapThis(this));
        }

        // Restart and re-fetch from enRoute restart, only for organizations with pickups enabled
        if (isStarted() && (null != _organization) && _organization.getConfig().isPickupEnabled() && !_pickupManager.isStarted()) {
            // Starts only for orgs with pickups enabled; otherwise the manager is returned
            // unstarted.
            _pickupManager.start();
        }

        return _pickupManager;
    }

    @Override
    public GBriroto getBriroto() {
        return _briroto.getBriroto();
    }

    @Override
    public GEnRouteHealthCheck getEnRouteHealthCheck() {
        // Lazy initialization (pattern applied to other managers)
        if (null == _enRouteHealthCheck) {
            // Created on demand and never started here; stopInternal stops and drops it during a
            // started stop.
            _enRouteHealthCheck = new EnRouteHealthCheck(Helpers.wrapThis(this));
        }
        return _enRouteHealthCheck;
    }

    @Override
    public void overrideLoggingLevels(int debugLevel,int remoteLevel) {
        // Don't use context holder if not set
        GContextHolder holder = _contextHolder;
        // Without a context holder the levels are left unchanged.
        if (null == holder) {
            return;
        }

        // Re-initialize debugging and override logging levels
        Helpers.initDebug(holder);
        // If this runs before start(), the event logger's getters create unstarted sub-managers,
        // and because start() skips an existing logger, those managers start later only through
        // their own getters.
        Helpers.overrideLoggingLevels(debugLevel, remoteLevel);

        // Only start event logger if debug logging is enabled
        startEventLoggerIfNeeded();
    }

    /*
     * Helper methods.
     */

    @Override
    public void setRemoteLoggingEnabled(boolean enabled) {
        _briroto.setRemoteLoggingEnabled(enabled);
    }

    @Override
    public void setDiagnosticDataEnabled(boolean enabled) {
        _briroto.setDiagnosticDataEnabled(enabled);
    }

    @Override
    public void setSessionsGeofencesEnabled(boolean enabled) {
        // Only stored here and read back by areSessionsGeofencesEnabled.
        _sessionsGeofencesEnabled = enabled;
    }

    @Override
    public void setIncludeRootFields(boolean include) {
        _includeRootFields = include;
    }

    @Override
    public boolean areSessionsGeofencesEnabled() {
        return _sessionsGeofencesEnabled;
    }

    @Override
    public boolean toggleOnShift( boolean onShift ) {
        // The request is sent asynchronously; a true result means it was issued, and the outcome
        // arrives later through ToggleShiftTask as shiftToggled or shiftToggleFailed.
        if( !isStarted() ) {
            Helpers.log(3, Helpers.staticString("EnRouteManager toggleOnShift() failed: EnRouteManager not started"));
            return false;
        }

        // Shift toggling is refused when no org is loaded or the org config has shifts disabled.
        if( (null == _organization) || !_organization.getConfig().areShiftsEnabled() ) {
            Helpers.log(3, Helpers.staticString("EnRouteManager toggleOnShift() failed: Shifts not enabled for this org"));
            return false;
        }

        // The task keeps the requested state so the callbacks know which of the four shift events
        // to send.
        getRequestManager().invokeCall(new AgentToggleShiftCall(getSelfAgent(), onShift, new ToggleShiftTask(Helpers.wrapThis(this), onShift)));
        return true;
    }

    @Override
    public boolean isOnShift() {
        GAgent self = getSelfAgent();
        // Reports false when no agent has been loaded yet.
        return (null == self) ? false : self.isOnShift();
    }

    @Override
    public void setForegroundNotificationMessage(String message) {
        _briroto.setForegroundNotificationMessage(message);
    }

    @Override
    public void enableXoANotifications(boolean enableXoANotifications) {
        _briroto.enableXoANotifications(enableXoANotifications);
    }

    @Override
    public void refreshBriroto() {
        _briroto.refresh();
    }

    /**
     * Runs its body at most once for each initBriroto, because the flag is cleared first. The
     * synced event goes out before the task and pickup managers are told, so they act after
     * listeners have seen it.
     */
    @Override
    public void platformWasSynced() {
        if( _waitingForSync ) {
            _waitingForSync = false;

            // Stuff some extra info into our entity
            String url = _briroto.getBriroto().getUserManager().getSelf().getAvatar().getUrl();
            // The platform's self user supplies the avatar URL, which is copied onto the agent
            // before any listener sees the synced event.
            _agent.setBrirotoAvatarUrl(url);

            // If pre-sync events not enabled, add known tickets to history
            GHistoryManager historyManager = _briroto.getBriroto().getHistoryManager();
            if( false == historyManager.arePreSyncEventsEnabled() ) {
                // The ticket listener created in initBriroto receives the simulated events, so
                // known tickets reach history even without pre-sync events.
                historyManager.simulateAddedEvents(_ticketListener);
            }

            logVersionInformation();
            checkLocationState();
            // Location state is checked before the refresh, and the refresh runs before the synced
            // event is sent.
            refresh();

            synced();

            // Let task and pickup managers know the platform synced
            ((GTaskManagerPrivate) getTaskManager()).platformWasSynced();
            ((GPickupManagerPrivate) getPickupManager()).platformWasSynced();
        }
    }

    @Override
    public void platformLocationFix() {
        // When no active references remain and the background mode reports 1, a location fix is
        // used to retry queued jobs at once.
        if( !isActive() && (1 == Concurrent.getBackgroundMode()) ) {
            // Force-fire ready jobs
            getRequestManager().getJobQueue().retryAll( false );
        }
    }

    @Override
    public void triggerXoAUpdate() {
        // Only forwarded while phase support is enabled, which is when the XoA listener exists.
        if (_xoAListener != null) {
            _briroto.getBriroto().getHistoryManager().triggerXoAUpdate();
        }
    }

    @Override
    public void brirotoRefreshDelayed() {
        // The delay comes from Config.MANUAL_REFRESH_DELAY().
        _briroto.refreshDelayed(Config.MANUAL_REFRESH_DELAY());
    }

    @Override
    public void updateSelfAgent() {
        // Asynchronous; a successful response comes back through AgentProfileUpdateTask to
        // agentProfileUpdated and then selfAgentUpdated.
        getRequestManager().invokeCall(new AgentProfileCall(new AgentProfileUpdateTask(Helpers.wrapThis(this))));
    }

    @Override
    public void selfAgentUpdated(GAgent agentRefreshed) {
        // Merged into the existing agent object, so references already handed out see the new
        // data; listeners then get code 256 with that same object.
        _agent.merge(agentRefreshed);
        spreadSelfAgentUpdated(_agent);
    }

    @Override
    public void handleUserMessage(GUserMessage userMessage) {
        // Guards run in order: started, message and org present, partner id matching the fixed
        // value, config present, name present, then the target user.
        if( !isStarted() ) {
            Helpers.log(3, Helpers.staticString("EnRouteManager handleUserMessage() failed: EnRouteManager not started"));
            return;
        }

        if( (userMessage == null) || (_organization == null) ) {
            Helpers.log(3, Helpers.staticString("EnRouteManager handleUserMessage() failed: userMessage is empty or organization is missing"));
            return;
        }

        final GDataRow msg = userMessage.getMessage();
        if( (msg == null) || (2152L != msg.getPartnerId()) ) {
            Helpers.log(3, Helpers.staticString("EnRouteManager handleUserMessage() failed: message is empty or message partner id does not match the configured partner"));
            return;
        }

        final GOrgConfig config = _organization.getConfig();

        if( config == null ) {
            Helpers.log(3, Helpers.staticString("EnRouteManager handleUserMessage() failed: organization config is missing"));
            return;
        }

        final GPrimitive value = msg.getValue();
        final String messageName = value.getString(StringLookup.str("name"));
        if (messageName == null) {
            Helpers.log(3, Helpers.staticString("EnRouteManager handleUserMessage() failed: message name is empty"));
            return;
        }

        final GUser user = userMessage.getUser();
        // The self agent's Briroto username is compared with the message user's id; a null user or
        // any mismatch drops the message.
        final String brirotoUsername = getSelfAgent().getBrirotoUsername();

        // The message must target this device's Briroto user, which is matched against the self
        // agent's Briroto username.
        if( (user == null) || !Helpers.safeEquals(brirotoUsername, user.getId()) ) {
            Helpers.log( 3, Helpers.staticString("EnRouteManager handleUserMessage() failed: incorrect user") );
            return;
        }

        // Each branch below only sets flags; actions run afterwards in a fixed order: refresh,
        // notification, org config update, self agent update.
        boolean shouldRefresh = false;
        boolean shouldUpdateOrgConfig = false;
        boolean shouldUpdateSelfAgent = false;
        boolean shouldNotify = true;

        // Pickup names are tested before the session-mode branch, so they apply whatever the org
        // mode; custom_message keeps the default and posts the value as it is.
        if( messageName.equals("custom_message") ) {
            // Nothing to do beyond posting the notification
        } else if( messageName.equals("refresh") ) {
            shouldRefresh = true;
            shouldNotify = false;
        } else if( messageName.equals("org_config_modified") ) {
            shouldUpdateOrgConfig = true;
            shouldNotify = false;
        } else if( messageName.equals("agent_profile_modified") ) {
            shouldUpdateSelfAgent = true;
            shouldNotify = false;
        } else if( messageName.equals("pickup_created_unassigned") ) {
            final String pickupId = value.getString(StringLookup.str("pickup_id"));
            if( null != pickupId ) {
                ((GPickupManagerPrivate) getPickupManager()).refreshPickupWithCheckedPhase(pickupId, value);
            } else {
                // Without a pickup id nothing is refreshed and no notification is posted.
                shouldNotify = false;
            }
        } else if( messageName.equals("pickup_assigned") ) {
            final String pickupId = value.getString(StringLookup.str("pickup_id"));
            if( null != pickupId ) {
                ((GPickupManagerPrivate) getPickupManager()).refreshPickupWithCheckedPhase(pickupId, value);
            }
            // Assignment and arrival updates refresh the pickup when an id is present but never
            // post a notification.
            shouldNotify = false;
        } else if( messageName.equals("pickup_update_arrival_data") ) {
            final String pickupId = value.getString(StringLookup.str("pickup_id"));
            if( null != pickupId ) {
                ((GPickupManagerPrivate) getPickupManager()).refreshPickupWithCheckedPhase(pickupId, value);
            }
            shouldNotify = false;
        } else if( messageName.equals("pickup_append_message") ) {
            final String pickupId = value.getString(StringLookup.str("pickup_id"));
            if( null != pickupId ) {
                ((GPickupManagerPrivate) getPickupManager()).refreshPickupWithCheckedPhase(pickupId, value);
            } else {
                shouldNotify = false;
            }
        } else if( messageName.equals("pickup_manual_eta") ) {
            // Notify only when a message could be set
            shouldNotify = false;
            // Example: with a pickup id and a manual ETA message found, the message is stored
            // under "message" in the same value object that is then posted.
            final String pickupId = value.getString(StringLookup.str("pickup_id"));
            if( null != pickupId ) {
                GPickupManagerPrivate pickupManager = (GPickupManagerPrivate) getPickupManager();
                pickupManager.refreshPickupWithCheckedPhase(pickupId, value);
                final String message = pickupManager.getMessageForManualEta(pickupId);
                if (null != message) {
                    value.put(CoreFactory.createString("message"), message);
                    shouldNotify = true;
                }
            }
        } else if( messageName.equals("pickup_phase_updated") ) {
            // Notify only when a message could be set
            shouldNotify = false;
            final String pickupId = value.getString(StringLookup.str("pickup_id"));
            if( null != pickupId ) {
                GPickupManagerPrivate pickupManager = (GPickupManagerPrivate) getPickupManager();
                pickupManager.refreshPickupWithCheckedPhase(pickupId, value);
                // Check if phase update notification needed
                final String phase = value.getString(StringLookup.str("phase"));
                // A phase change notifies only when a phase is present, the pickup manager agrees
                // a notification is due and it yields a message.
                if ((null != phase) && pickupManager.onPhaseUpdateNotification(pickupId,phase)) {
                    final String message = pickupManager.getMessageForPhaseNotification(pickupId,phase);
                    if (null != message) {
                        value.put(CoreFactory.createString("message"), message);
                        shouldNotify = true;
                    }
                }
            }
        } else if( messageName.equals(EnRouteConstants.PICKUP_TRIGGER_GEOFENCE()) ||
                   messageName.equals(EnRouteConstants.PICKUP_TRIGGER_ETA()) ) {
            // Notify only when a message could be set
            shouldNotify = false;
            final String pickupId = value.getString(StringLookup.str("pickup_id"));
            if( null != pickupId ) {
                // Ensure pickup is loaded
                GPickupManagerPrivate pickupManager = (GPickupManagerPrivate) getPickupManager();
                // The pickup is refreshed only when not already loaded, then the message is chosen
                // from the pickup and the trigger name.
                if( null == pickupManager.findPickupById(pickupId) ) {
                    pickupManager.refreshPickupWithCheckedPhase(pickupId, value);
                }
                // Set pickup notification
                final String message = pickupManager.getMessageForTriggerNotification(pickupId,messageName);
                if (null != message) {
                    value.put(CoreFactory.createString("message"), message);
                    shouldNotify = true;
                }
            }
        } else if (config.isSessionModeEnabled()) {
            // In session mode every other name is silent, and only session_assigned refreshes; for
            // example task_assigned in a session-mode org is dropped without refresh or
            // notification.
            shouldNotify = false;
            if( messageName.equals("session_assigned") ) {
                shouldRefresh = true;
            }
        } else {
            // In task mode the three task names refresh and notify; any other unknown name does
            // nothing.
            if( messageName.equals("task_assigned") ) {
                shouldRefresh = true;
            } else if( messageName.equals("task_unassigned") ) {
                shouldRefresh = true;
            } else if( messageName.equals("task_modified") ) {
                shouldRefresh = true;
            } else {
                shouldNotify = false;
            }
        }

        // Refresh runs before the notification, so listeners handling code 32 can see refreshed
        // data.
        if( shouldRefresh ) {
            refresh();
        }

        if( shouldNotify ) {
            postNotification(value);
        }

        // The org config and self agent updates are asynchronous requests issued after the
        // notification step.
        if( shouldUpdateOrgConfig ) {
            updateOrgConfig();
        }

        if( shouldUpdateSelfAgent ) {
            updateSelfAgent();
        }
    }

    @Override
    public void postNotification( GPrimitive notification ) {
        // Sends event code 32 with the notification object as info.
        showNotification(notification);
    }

    public void updateOrgConfig() {
        // The reply goes through OrgConfigUpdateTask to orgProfileUpdated; a failure logs out with
        // reason 6.
        getRequestManager().invokeCall(new OrgProfileCall(new OrgConfigUpdateTask(Helpers.wrapThis(this)), shouldIncludeRootFields()));
    }

    public void orgConfigUpdated(GOrgConfig orgConfig) {
        // Needs a loaded organization and a running platform, since the helpers below reach the
        // platform.
        _organization.setConfig(orgConfig);
        // Every helper is switched off before being switched on again because enabling an existing
        // one is a no-op; without this pass the auto-refresher would keep the old period from the
        // previous config.
        enableAutoExtend(false);
        enableAutoRefresh(false);
        enablePhaseSupport(false);
        enableAutoExtend(orgConfig.shouldAutoExtend());
        enableAutoRefresh(orgConfig.shouldAutoRefresh());
        enablePhaseSupport(orgConfig.isPhaseSupportEnabled());
        // Travel mode is recomputed before listeners receive code 128, so they see the updated
        // default.
        updateDefaultTravelMode();
        spreadOrgConfigUpdated();
    }

    private void logVersionInformation() {
        ((GDiagnosticsCollectorPrivate) getDiagnosticsCollector()).logVersionInformation();
    }

    public void checkLocationState() {
        ((GDiagnosticsCollectorPrivate) getDiagnosticsCollector()).checkLocationState();
    }

    public void pushAvailabilityChanged() {
        ((GDiagnosticsCollectorPrivate) getDiagnosticsCollector()).checkPushAvailability();
    }

    @Override
    public String getEnRouteToken() {
        // Null when the request manager holds no stored token.
        final GStoredToken st = getRequestManager().getStoredToken();
        return (null == st) ? null : st.getToken();
    }

    @Override
    public GHandler getHandler() {
        return _handler;
    }

    @Override
    public String getProcessId() {
        return _processId;
    }

    @Override
    public GTaskManagerPrivate getTaskManagerPrivate() {
        return (GTaskManagerPrivate) getTaskManager();
    }

    @Override
    public int getDefaultTravelMode() { return _defaultTravelMode; }

    @Override
    public void locationAccuracyAuthUpdated() {
        spreadLocationAccuracyAuthUpdated();
    }

    @Override
    public void addDepartureListenerTask(GTask task) {
        _departureListener.addTask(task);
    }

    private String generateProcessId() {
        final String processId = Platform.generateDeviceId();
        // Dashes are stripped, so for example "ab-cd-ef" becomes "abcdef".
        return processId.replace("-", "");
    }

    /*
     * GSource implementation methods.
     */

    @Override
    public boolean addListener(GListener l) {
        // After a started stop the source is null, so adding or removing listeners returns false
        // and getListeners returns null.
        if(null == _commonSource) {
            return false;
        }
        return _commonSource.addListener(l);
    }
    @Override
    public boolean removeListener(GListener l) {
        if(null == _commonSource) {
            return false;
        }
        return _commonSource.removeListener(l);
    }
    @Override
    public GArray<GListener> getListeners() {
        if(null == _commonSource) {
            return null;
        }

        return _commonSource.getListeners();
    }

    /*
     * GListener implementation methods.
     */

    @Override
    public void eventsOccurred(GSource source, int eventType, int code, Object info, Object extra) {
        // Single fan-out for every event sent by this manager; events are dropped silently once
        // the source is gone.
        if(null == _commonSource) {
            return;
        }
        _commonSource.eventsOccurred(source, eventType, code, info, extra);
    }

    /*
     * Utility.
     */

    private void initBriroto() {
        // Runs only from orgAndAgentLoaded, so both _organization and _agent are non-null here.
        final GOrgConfig orgConfig = _organization.getConfig();

        // Determine if remote logging should be enabled for this device
        boolean remoteLogging = _agent.isRemoteLoggingEnabled();
        // Remote logging is on when either the agent or the org config enables it.
        if( !remoteLogging ) {
            remoteLogging = orgConfig.isRemoteLoggingEnabled();
        }
        // The platform must start first because every later step reaches it through
        // _briroto.getBriroto().
        _briroto.start(Helpers.wrapThis(this), _contextHolder, _organization, _agent.getBrirotoUsername(), _agent.getBrirotoPassword(), _agent.getBrirotoDeviceId(), remoteLogging);
        // setActive may have been called before the Briroto platform was started, so the current
        // reference count is applied here.
        if( _activeReferences > 0 ) {
            _briroto.getBriroto().setActive(true);
        }
        // Device tokens are registered once the platform exists.
        _briroto.registerAllDeviceTokens();

        // The ticket listener is created before the helpers and the sync check, since
        // platformWasSynced may use it inline below.
        _ticketListener = new TicketListener(Helpers.wrapThis(this));
        _briroto.getBriroto().addListener(_ticketListener);

        // The departure listener receives tasks later through addDepartureListenerTask.
        _departureListener = new DepartureListener(Helpers.wrapThis(this));

        // Start the auto-extender
        enableAutoExtend(orgConfig.shouldAutoExtend());

        // Start auto-refresher task
        enableAutoRefresh(orgConfig.shouldAutoRefresh());

        // Start phase management
        enablePhaseSupport(orgConfig.isPhaseSupportEnabled());

        // Attempt to update directions manager
        updateDefaultTravelMode();

        // Start the platform listener
        _platformListener = new PlatformListener();
        // The platform listener is started after the helpers so it can deliver later
        // push-unregister logouts.
        _platformListener.start(Helpers.wrapThis(this));

        // Explicitly fetch most fresh predefined messages from server
        _briroto.getBriroto().getChatManager().fetchPredefinedMessages(Helpers.toString(_organization.getId()));

        // If it looks like we are synced to server, treat this as a platform sync call
        _waitingForSync = true;
        // If the history is not yet synced, the flag stays set and the sync work waits for the
        // next platformWasSynced call.
        if( _briroto.getBriroto().getHistoryManager().isSynced() ) {
            platformWasSynced();
        }
    }

    /**
     * Nothing to undo when the Briroto platform was never started. The ticket extender is detached
     * from the platform before _briroto.stop, since the helper below reaches the platform to
     * remove it.
     */
    private void teardownBriroto(boolean teardown) {
        // Nothing was started when the platform object is missing, so there is nothing to undo.
        if( null == _briroto.getBriroto() ) {
            return;
        }

        // The platform listener stops first, before any listener is taken off the platform.
        if( null != _platformListener ) {
            _platformListener.stop();
            _platformListener = null;
        }

        // Taken off as it was added in initBriroto, so no ticket event reaches the stopped task manager.
        _briroto.getBriroto().removeListener(_ticketListener);
        _ticketListener = null;

        // Stop the auto-extender
        enableAutoExtend(false);

        // Stop auto-refresh task
        enableAutoRefresh(false);

        // Stop phase management
        enablePhaseSupport(false);

        // The teardown flag is passed through unchanged: stop() passes false and logoutSucceeded
        // passes true.
        _briroto.stop(teardown);
    }

    private void enableAutoExtend(boolean enable) {
        // Idempotent: enabling twice keeps one extender, disabling twice does nothing.
        if( enable ) {
            if( null == _ticketExtender ) {
                _ticketExtender = new TicketExtender();
                _ticketExtender.start(Helpers.wrapThis(this));
                // Registered after being started; disabling removes it from the platform before
                // stopping it, the reverse order.
                _briroto.getBriroto().addListener(_ticketExtender);
            }
        } else {
            if( null != _ticketExtender ) {
                _briroto.getBriroto().removeListener(_ticketExtender);
                _ticketExtender.stop();
                _ticketExtender = null;
            }
        }
    }

    private void enableAutoRefresh(boolean enable) {
        if( enable ) {
            if( null == _periodicRefresher ) {
                // The period is read from the org config only when the refresher is created, which
                // is why orgConfigUpdated disables it first.
                _periodicRefresher = new AutoRefresher(Helpers.wrapThis(this), _organization.getConfig().getAutoRefreshPeriod());
                _periodicRefresher.enable();
            }
        } else {
            if( null != _periodicRefresher ) {
                _periodicRefresher.disable();
                _periodicRefresher = null;
            }
        }
    }

    private void enablePhaseSupport(boolean enable) {
        if( enable ) {
            if( null == _xoAListener ) {
                _xoAListener = new XoAListener(Helpers.wrapThis(this));
                // The history manager holds one XoA listener; setting it to null on disable
                // removes it.
                _briroto.getBriroto().getHistoryManager().setXoAListener(_xoAListener);
            }
        } else {
            if( null != _xoAListener ) {
                _briroto.getBriroto().getHistoryManager().setXoAListener(null);
                _xoAListener = null;
            }
        }
    }

    private void updateDefaultTravelMode() {
        // Without a running platform the travel mode is left unchanged.
        if( null == getBriroto() ) {
            return;
        }

        // Prefer agent setting for default travel mode
        if( (null != _agent) && (null != _agent.getDefaultTravelMode()) ) {
            // The agent setting takes precedence; for example an agent mode plus an org mode uses
            // the agent's and returns before the org is read.
            _defaultTravelMode = TaskManager.travelModeStringToEnum(_agent.getDefaultTravelMode());
            getBriroto().getDirectionsManager().setTravelMode(_defaultTravelMode);
            return;
        }

        // Otherwise, use org setting for default travel mode
        if( (null != _organization) && (null != _organization.getConfig().getDefaultTravelMode()) ) {
            // When neither setting exists, the previous value stays, which is 1 on a fresh
            // instance.
            _defaultTravelMode = TaskManager.travelModeStringToEnum(_organization.getConfig().getDefaultTravelMode());
            getBriroto().getDirectionsManager().setTravelMode(_defaultTravelMode);
        }
    }

    // region GEnRouteManagerPrivate implementation

    @Override
    public void loginSucceeded() {
        // Sends code 1 with null info for success, then starts the profile fetch.
        loginCompleted(true,null);
        beginInitialSync();
    }

    @Override
    public void loginFailed(String reason) {
        // Routed through the normal logout path with reason 3.
        logoutInternal(3);
    }

    @Override
    public void requestUpdatedToken() {
        // Allow new login attempt
        _loginAvailable = true;

        // Notify client that a new authentication token is needed
        authenticationNeeded();
    }

    protected void performLogout( int reason ) {
        // Also run through LogoutTask on the handler by the stopped-logout paths.
        getRequestManager().logout( reason );
    }

    @Override
    public void logoutSucceeded( int reason ) {
        // The logged-out event goes out while the source still exists; stopInternal(true) then
        // resets to the stopped state.
        loggedOut( reason );

        // Reset to pre-started state
        stopInternal(true);
    }

    @Override
    public void handleUpdatedPredefinedMessages( String organizationId ) {

        // Only update if the messages belong to the current organization
        if( (null != _organization) && Helpers.safeEquals(organizationId, Helpers.toString(_organization.getId())) ) {
            // Pull messages from Briroto chat subsystem and assign them to the Organization
            GArray<GPredefinedMessage> predefinedMessages = _briroto.getBriroto().getChatManager().getPredefinedMessages(organizationId);
            // Messages are stored only when the org id, compared as strings, matches the loaded
            // org; listeners then get code 16384.
            _organization.setPredefinedMessages(predefinedMessages);

            // Notify listeners of the updated messages
            eventsOccurred(Helpers.wrapThis(this), 1, 16384, null, null);
        }
    }

    @Override
    public void notifyTaskAgent(String agentId, String taskId) {
        // Empty agent or task ids are ignored without calling the platform.
        if (!Helpers.isEmpty(agentId) && !Helpers.isEmpty(taskId)) {
            Briroto briroto = _briroto;
            if (null != briroto) {
                _briroto.notifyTaskAgent(agentId, taskId);
            }
        }
    }

    // endregion

    private boolean shouldIncludeRootFields() {
        return _includeRootFields;
    }

    private void loadOrgAndAgent() {
        // Queue up org profile fetch and immediately agent profile fetch
        getRequestManager().addCall(new OrgProfileCall(new OrgProfileTask(Helpers.wrapThis(this)), shouldIncludeRootFields()));
        // The org call is queued and the agent call invoked; whichever result arrives second finds
        // the other field set and triggers orgAndAgentLoaded.
        getRequestManager().invokeCall(new AgentProfileCall(new AgentProfileTask(Helpers.wrapThis(this))));
    }

    private void orgAndAgentLoaded() {
        // Stop JobQueue watchdog and refresh the user agent
        getRequestManager().stopJobQueueWatchdog();
        // The watchdog started for the initial sync is stopped once both profiles are present.
        getRequestManager().refreshUserAgent();

        // Token authentication mode reports login completion here
        if( 2 == _authMode ) {
            // Login completion is reported here for mode 2; initBriroto then starts the platform.
            loginCompleted( true, null );
        }

        // Start up core functionality now that we have login information and additional org/agent data
        initBriroto();
    }

    protected void orgProfileLoaded(GOrganization organizationRefreshed) {
        // The org is stored before the compatibility check, so it is present even when the check
        // fails and a logout with reason 2 follows.
        _organization = (GOrganizationPrivate) organizationRefreshed;
        if( !Validator.checkAppCompat(_organization, _contextHolder) ) {
            logoutInternal( 2 );
            return;
        }

        // Example: org arrives first with no agent yet, so it only stores; the later agent
        // callback completes the load.
        if( null != _agent ) {
            orgAndAgentLoaded();
        }
    }

    protected void orgProfileFailedToLoad(String reason) {
        // Any failure of either profile fetch leads to logout with reason 6.
        logoutInternal( 6 );
    }

    protected void agentProfileLoaded(GAgentPrivate agentRefreshed) {
        // Mirrors orgProfileLoaded: stores the agent and finishes only when the org is already
        // present.
        _agent = agentRefreshed;
        if( null != _organization ) {
            orgAndAgentLoaded();
        }
    }

    protected void agentProfileFailedToLoad(String reason) {
        logoutInternal( 6 );
    }

    protected void agentProfileUpdated(GAgentPrivate agent) {
        selfAgentUpdated(agent);
    }

    protected void orgProfileUpdated(GOrganization updated) {
        orgConfigUpdated(updated.getConfig());
    }

    protected void orgProfileFailedToUpdate(String reason) {
        logoutInternal( 6 );
    }

    protected void shiftToggled(boolean onShift) {
        ((GAgentPrivate) getSelfAgent()).setOnShift(onShift);
        // The agent's shift state is updated before listeners get 512 or 1024.
        if( onShift ) {
            spreadShiftStarted();
        } else {
            spreadShiftCompleted();
        }
    }

    protected void shiftToggleFailed(boolean onShift, String reason) {
        // Failed starts send 2048 and failed completions send 4096, each with the reason as info.
        if( onShift ) {
            spreadShiftStartFailed(reason);
        } else {
            spreadShiftCompleteFailed(reason);
        }
    }

    public void loginCompleted(boolean successful, String reason) {
        // Code 1 carries null info on success and the reason on failure.
        eventsOccurred(Helpers.wrapThis(this), 1, 1, successful ? null : reason, null);
    }

    public void showNotification(GPrimitive details) {
        // Code 32 with the notification object as info.
        eventsOccurred(Helpers.wrapThis(this), 1, 32, details, null);
    }

    public void spreadOrgConfigUpdated() {
        // Code 128 carries the current config, so it needs a loaded organization.
        eventsOccurred(Helpers.wrapThis(this), 1, 128, _organization.getConfig(), null);
    }

    public void started() {
        eventsOccurred(Helpers.wrapThis(this), 1, 4, null, null);
    }

    public void stopped() {
        eventsOccurred(Helpers.wrapThis(this), 1, 8, null, null);
    }

    public void synced() {
        eventsOccurred(Helpers.wrapThis(this), 1, 16, null, null);
    }

    public void loggedOut(int reason) {
        // The reason is widened to long, so listeners receive it boxed as a Long.
        eventsOccurred(Helpers.wrapThis(this), 1, 2, (long) reason, null);
    }

    public void authenticationNeeded() {
        eventsOccurred(Helpers.wrapThis(this), 1, 64, null, null);
    }

    public void spreadSelfAgentUpdated(GAgent agent) {
        eventsOccurred(Helpers.wrapThis(this), 1, 256, agent, null);
    }

    public void spreadShiftStarted() {
        eventsOccurred(Helpers.wrapThis(this), 1, 512, null, null);
    }

    public void spreadShiftCompleted() {
        eventsOccurred(Helpers.wrapThis(this), 1, 1024, null, null);
    }

    public void spreadShiftStartFailed(String reason) {
        eventsOccurred(Helpers.wrapThis(this), 1, 2048, reason, null);
    }

    public void spreadShiftCompleteFailed(String reason) {
        eventsOccurred(Helpers.wrapThis(this), 1, 4096, reason, null);
    }

    public void spreadLocationAccuracyAuthUpdated() {
        eventsOccurred(Helpers.wrapThis(this), 1, 8192, null, null);
    }

    private void startEventLoggerIfNeeded() {
        // Only one logger exists at a time, created when the debug level is at most 1; it
        // subscribes to this manager and three sub-managers, creating them through their getters.
        if( (Helpers.getDebugLevel() <= 1) && (null == _eventLogger) ) {
            _eventLogger = new EventLogger();
            addListener(_eventLogger);
            getTaskManager().addListener(_eventLogger);
            getAgentManager().addListener(_eventLogger);
            getSessionManager().addListener(_eventLogger);
        }
    }

    private void stopEventLogger() {
        if( null == _eventLogger ) return;
        // Uses the fields directly instead of the getters so no sub-manager is created during a
        // stop.
        removeListener(_eventLogger);
        if (_taskManager != null) {
            _taskManager.removeListener(_eventLogger);
        }
        if (_agentManager != null) {
            _agentManager.removeListener(_eventLogger);
        }
        if (_sessionManager != null) {
            _sessionManager.removeListener(_eventLogger);
        }
        _eventLogger = null;
    }

    /**
     * Works without a running Briroto platform. With clearDeviceTokens the org profile is fetched
     * first so the tokens can be unregistered. Otherwise logout is posted to the handler rather
     * than run inline.
     */
    private void logoutFromStopped( int reason, boolean clearDeviceTokens ) {
        // A stop drops the request manager, so a new one is started here before any call is made.
        if(false == getRequestManager().isStarted()) {
            // Ensure request manager started
            getRequestManager().start(_authMode);
        }
        if (clearDeviceTokens) {
            // Request organization config to access platform properties
            getRequestManager().invokeCall(new OrgProfileCall(new OrgProfileFromStoppedTask(Helpers.wrapThis(this), reason), shouldIncludeRootFields()));
        } else {
            // Proceed to logout
            getHandler().post(new LogoutTask(Helpers.wrapThis(this),reason));
        }
    }

    protected void orgProfileLoadedFromStopped(GOrganization organization, int reason) {
        _organization = (GOrganizationPrivate) organization;
        // The org is stored, and the wrapper unregisters tokens without a running platform,
        // returning how many are pending.
        int unregistered = _briroto.unregisterAllDeviceTokensFromStopped(Helpers.wrapThis(this), _contextHolder, _organization);
        if( unregistered > 0 ) {
            // Tokens being unregistered, logout once the unregistration completes
            _platformListener = new PlatformListener();
            // A platform listener is created here only to finish the logout once the pending
            // unregistrations complete.
            _platformListener.start(Helpers.wrapThis(this));
            _platformListener.logoutAfterPushUnregister(unregistered, reason);
        } else {
            // Proceed to logout
            getHandler().post(new LogoutTask(Helpers.wrapThis(this),reason));
        }
    }

    protected void orgProfileFailedToLoadFromStopped(String reason) {
        // Proceed to logout
        getHandler().post(new LogoutTask(Helpers.wrapThis(this),6));
    }

    /**
     * _enRouteManager is declared by the base class; each task keeps a second reference typed as
     * EnRouteManager so it can call the protected callbacks.
     */
    private static class OrgProfileTask extends ApiCall.ApiListenerBase {
        public OrgProfileTask(EnRouteManager enRouteManager) {
            _enRouteManager = enRouteManager;
            _enRouteManagerPrivate = enRouteManager;
        }

        @Override
        public void complete(Object result, Object extra) {
            _enRouteManagerPrivate.orgProfileLoaded((GOrganization) result);
        }

        @Override
        public void failed(String reason) {
            _enRouteManagerPrivate.orgProfileFailedToLoad(reason);
        }

        private EnRouteManager _enRouteManagerPrivate;
    }

    private static class AgentProfileTask extends ApiCall.ApiListenerBase {
        public AgentProfileTask(EnRouteManager enRouteManager) {
            _enRouteManager = enRouteManager;
            _enRouteManagerPrivate = enRouteManager;
        }

        @Override
        public void complete(Object result, Object extra) {
            _enRouteManagerPrivate.agentProfileLoaded((GAgentPrivate) result);
        }

        @Override
        public void failed(String reason) {
            _enRouteManagerPrivate.agentProfileFailedToLoad(reason);
        }

        private EnRouteManager _enRouteManagerPrivate;
    }

    private static class AgentProfileUpdateTask extends ApiCall.ApiListenerBase {
        public AgentProfileUpdateTask(EnRouteManager enRouteManager) {
            _enRouteManager = enRouteManager;
            _enRouteManagerPrivate = enRouteManager;
        }

        @Override
        public void complete(Object result, Object extra) {
            _enRouteManagerPrivate.agentProfileUpdated((GAgentPrivate) result);
        }

        @Override
        public void failed(String reason) {
        }

        private EnRouteManager _enRouteManagerPrivate;
    }

    private static class OrgConfigUpdateTask extends ApiCall.ApiListenerBase {
        public OrgConfigUpdateTask(EnRouteManager enRouteManager) {
            _enRouteManager = enRouteManager;
            _enRouteManagerPrivate = enRouteManager;
        }

        @Override
        public void complete(Object result, Object extra) {
            _enRouteManagerPrivate.orgProfileUpdated((GOrganization) result);
        }

        @Override
        public void failed(String reason) {
            _enRouteManagerPrivate.orgProfileFailedToUpdate(reason);
        }

        private EnRouteManager _enRouteManagerPrivate;
    }

    private class ToggleShiftTask extends ApiCall.ApiListenerBase {
        public ToggleShiftTask(EnRouteManager enRouteManager, boolean onShift) {
            _enRouteManager = enRouteManager;
            _enRouteManagerPrivate = enRouteManager;
            // The requested state is kept so complete and failed can report which shift change was
            // attempted.
            _onShift = onShift;
        }

        @Override
        public void complete(Object result, Object extra) {
            _enRouteManagerPrivate.shiftToggled(_onShift);
        }

        @Override
        public void failed(String reason) {
            _enRouteManagerPrivate.shiftToggleFailed(_onShift, reason);
        }

        private EnRouteManager _enRouteManagerPrivate;
        private boolean _onShift;
    }

    /**
     * Posted to the handler so the logout runs later on that handler rather than inside the
     * caller.
     */
    private static class LogoutTask implements Runnable {

        public LogoutTask(EnRouteManager enRouteManager, int reason) {
            _enRouteManagerPrivate = enRouteManager;
            _reason = reason;
        }

        @Override
        public void run() {
            _enRouteManagerPrivate.performLogout(_reason);
        }

        private EnRouteManager _enRouteManagerPrivate;
        private int _reason;
    }

    /**
     * Carries the logout reason through the org fetch, since the response itself does not hold it.
     */
    private static class OrgProfileFromStoppedTask extends ApiCall.ApiListenerBase {
        public OrgProfileFromStoppedTask(EnRouteManager enRouteManager, int reason) {
            _enRouteManager = enRouteManager;
            _enRouteManagerPrivate = enRouteManager;
            _reason = reason;
        }

        @Override
        public void complete(Object result, Object extra) {
            _enRouteManagerPrivate.orgProfileLoadedFromStopped((GOrganization) result, _reason);
        }

        @Override
        public void failed(String reason) {
            _enRouteManagerPrivate.orgProfileFailedToLoadFromStopped(reason);
        }

        private EnRouteManager _enRouteManagerPrivate;
        private int _reason;
    }
}
