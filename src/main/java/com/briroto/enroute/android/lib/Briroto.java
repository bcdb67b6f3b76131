package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocationProfileBuilder;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.GCP;
import com.briroto.android.lib.GConfigPrivate;
import com.briroto.android.lib.GConsentManagerPrivate;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserMessage;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GOrganization;

import java.util.Enumeration;

/**
 * Wraps one GBrirotoPrivate instance for the En Route manager. Device tokens are kept in storage,
 * so they survive between runs and across start() and stop().
 */
class Briroto implements GEventListener
{
    public Briroto(GContextHolder contextHolder)
    {
        _deviceTokens = CoreFactory.createStorage(contextHolder.getContext(), H.str("device_tokens"));
        _diagnosticDataEnabled = true;
        _foregroundNotificationMessage = Helpers.staticString("Briroto En Route is Active");
    }

    /**
     * Does nothing if an instance already exists, so calling it again with another organization or
     * account has no effect until stop() runs. The manager must already be started, or
     * orgConfigUpdated below logs and skips the organization settings.
     */
    public void start(GEnRouteManagerPrivate manager, GContextHolder contextHolder, GOrganization organization, String accountName, String accountToken, String deviceId, boolean remoteLogging)
    {
        //  already started
        if (_briroto != null)
        {
            return;
        }

        // save reference to the manager
        _enRouteManager = manager;

        // Get new Briroto config context from the organization.
        String url = organization.getBrirotoApiServer();
        String apiKey = organization.getBrirotoApiKey();

        CoreFactory.enableSignalHandlers(false);

        // Check if we're using a different token.
        GConfigPrivate prevConfig = LibFactory.createConfig();
        // The stored config is read before anything is saved, so it still holds the previous run's
        // account. Comparing it with accountName decides whether that account must be logged out
        // first.
        prevConfig.load(contextHolder, null, url, apiKey);
        GPrimitive prevAccount = prevConfig.getCurrentAccount();
        if (prevAccount != null)
        {
            // If so, then make sure we log out the previous token.
            String prevKey = Helpers.staticString("un");
            String prevName = prevAccount.getString(prevKey);
            if ( !Helpers.safeEquals(prevName, accountName) )
            {
                // A temporary, never-started instance logs out the previous account. This must run
                // before saveCurrentAccount overwrites the stored account. _briroto is cleared
                // again so the instance created below is the only one kept.
                _briroto = (GBrirotoPrivate)LibFactory.createBriroto(contextHolder, url, apiKey, null);
                _briroto.logout();
                _briroto = null;
            }
        }

        // Create config object for this run, and save the current account and device ids.
        GConfigPrivate config = LibFactory.createConfig();
        config.load(contextHolder, null, url, apiKey);
        // Account, token and device id are saved before createBriroto, so they are already stored
        // when the instance below is created.
        config.saveCurrentAccount(accountName, accountToken);
        config.saveCurrentDeviceId(deviceId);
        config.save();

        // Get organization config settings.
        GOrgConfig orgConfig = organization.getConfig();

        // Create an instance of Briroto.
        _briroto = (GBrirotoPrivate)LibFactory.createBriroto(contextHolder, url, apiKey, null);

        // Capture Briroto config settings.
        config = _briroto.getConfigPrivate();

        // Setup Briroto.
        _briroto.allowSiblingTickets(true);
        config.setAccountsLinked(false);

        // Change ETA/eRoute config.
        config.setDiagnosticDataEnabled(_diagnosticDataEnabled);
        config.setRemoteLoggingEnabled(remoteLogging);
        config.setCardsEnabled(orgConfig.areCardsEnabled());
        config.setCardCreated(orgConfig.areCardsEnabled());
        config.setAppendToVisibleTicketsOnly(orgConfig.shouldAppendToVisibleTicketsOnly());
        config.setEnterpriseFlag(true);
        _briroto.setRestoreHistory(true);

        // This is 7 days in milliseconds: 7*24*60*60*1000 = 604,800,000, which fits in an int (max
        // 2,147,483,647). A look-back of 25 days or more would overflow this int arithmetic.
        int HISTORY_TIME_LOOK_BACK_7_DAYS = 7*24*60*60*1000;
        _briroto.setHistoryLookback(HISTORY_TIME_LOOK_BACK_7_DAYS);
        _briroto.setCardActivityLookbackEnabled(false);

        // Consent exemption is applied before start().
        GConsentManagerPrivate consentManager = _briroto.getConsentManager();
        consentManager.exemptFromConsent(true);

        // Start Briroto.
        _briroto.start();

        config.setExpireOnArrival(1);
        config.allowSpeedSharing(orgConfig.shouldShareSpeed());

        config.setForceRefresh(true);

        _briroto.getDataRateCalculator().setEnabled(true);

        GPrimitive contents = config.getContents();
        contents.put(H.str("g.expOnArRdFlt"),50000.0);
        contents.put(Helpers.staticString("g.initProf"),false);

        // Apply organization config settings during startup.
        orgConfigUpdated();

        // Setup ETA/eRoute directions provider.
        _briroto.getDirectionsManager().setRoutingConfigProvider(new RoutingConfigProvider(manager));

        // Listen for changes to the organization config.
        _enRouteManagerListener = new EnRouteManagerListener(Helpers.<Briroto>wrapThis(this));
        _enRouteManager.addListener(_enRouteManagerListener);
        _briroto.addListener(Helpers.<Briroto>wrapThis(this));
        _briroto.getNotificationCenter().addListener(Helpers.<Briroto>wrapThis(this));

        // Register any stored device tokens.
        cleanAppleTokens();
        registerAllDeviceTokens();

        // Start additional plugins.
        startPlugins();

    }

    /**
     * Order: plugins, then listeners, then stop, then the optional logout. The Briroto listeners
     * are removed only while the instance reports started. _enRouteManager is cleared, so later
     * orgConfigUpdated calls log and return.
     */
    public void stop(boolean logout)
    {
        // Not started.
        if (_briroto == null)
        {
            return;
        }

        // Stop additional plugins.
        stopPlugins();

        // Remove Briroto listeners.
        if ( _briroto.isStarted() )
        {
            _briroto.getNotificationCenter().removeListener(Helpers.<Briroto>wrapThis(this));
            _briroto.removeListener(Helpers.<Briroto>wrapThis(this));
        }

        // Remove organization listeners.
        if (_enRouteManagerListener != null)
        {
            _enRouteManager.removeListener(_enRouteManagerListener);
            _enRouteManagerListener = null;
        }

        // Stop Briroto.
        _briroto.stop();

        // Logout if necessary.
        if (logout)
        {
            _briroto.logout();
        }

        //  Null out objects.
        _briroto = null;
        _enRouteManager = null;
    }

    // Called when organization config changes.
    public void orgConfigUpdated()
    {
        // Verify organization is not null.
        if ( _enRouteManager == null || !_enRouteManager.isStarted() )
        {
            Helpers.log(3, Helpers.staticString("Briroto orgConfigUpdated() failed: EnRouteManager not started"));
            return;
        }

        // Capture config settings.
        GOrgConfig orgConfig = _enRouteManager.getOrganization().getConfig();

        //  eRoute requires eta smartics ...
        if( orgConfig.isRoutingEnabled() && !orgConfig.isSessionModeEnabled() )
        {
            //  Enabled ...
            _briroto.setEtaMode(2);
        }
        else
        {
            //  Otherwise
            _briroto.setEtaMode(1);
        }

        GPrimitive routingProfile = orgConfig.getRoutingProfile();
        // A null routing profile leaves the current directions provider as it is.
        if ( routingProfile != null )
        {
            _briroto.getConfig().setDirectionsProvider(routingProfile);
        }

        // Setup the configured XoA profiles.
        GConfigPrivate config = _briroto.getConfigPrivate();

        // An advanced profile from the organization replaces the defaults entirely. Otherwise the
        // two default entries are rebuilt on every update.
        if(orgConfig.getAdvancedXoaProfile() != null)
        {
            GPrimitive enRouteXoAProfile = orgConfig.getAdvancedXoaProfile();
            config.setXoaProfile(enRouteXoAProfile);
        }
        else
        {
            //  Construct default lean xoa profiles ...
            GPrimitive xoaparam = CoreFactory.createPrimitive(1);

            {
                GPrimitive xoa = CoreFactory.createPrimitive(2);
                xoa.put(H.str("id"), H.str("auto_prox"));
                xoaparam.put(xoa);
            }
            {
                GPrimitive xoa = CoreFactory.createPrimitive(2);
                xoa.put(H.str("id"), H.str("hybrid_prox"));
                xoa.put(H.str("timeout"), 45000L);
                xoa.put(H.str("timer_init_radius"), 150L);
                xoa.put(H.str("timer_cancel_radius"), 400L);
                xoa.put(H.str("timer_init_eta"), 60000L);
                xoa.put(H.str("timer_cancel_eta"), 120000L);
                xoaparam.put(xoa);
            }

            config.setXoaProfile(xoaparam);
        }

        // Configure any location settings provided by the organization.
        if ((Platform.getOsName().equals("ios") && orgConfig.shouldKeepLocationAlive()) || orgConfig.isSessionModeEnabled())
        {
            enableCustomLocationProfiles();
        }
        else
        {
            disableCustomLocationProfiles();
        }

        // Sync up active sharing notification.
        configureActiveSharingNotification();
    }

    // Adds and registers the given device token.  If this is called prior to Briroto being
    // started, the registration will occur when Briroto starts.
    public void registerDeviceToken(String pushType, String deviceToken)
    {
        // First save the new token to our persisted storage.
        GPrimitive deviceTokens = _deviceTokens.load();
        if (deviceTokens == null)
        {
            deviceTokens = CoreFactory.createPrimitive(2);
        }
        deviceTokens.put(pushType, deviceToken);
        _deviceTokens.save(deviceTokens);

        // If Briroto is started, we immediately register the token using
        // the Briroto API.
        if ( _briroto != null && _briroto.isStarted() )
        {
            registerDeviceTokenCore(pushType, deviceToken);
        }
    }

    // Handles any remote notification.
    public void handleRemoteNotification(String notification)
    {
        if ( _briroto == null || !_briroto.isStarted() )
        {
            Helpers.log(3, Helpers.staticString("Briroto handleRemoteNotification(): Briroto not started"));
            return;
        }

        _briroto.handleRemoteNotification(notification);
    }

    // Registers all stored device tokens with Briroto.
    public void registerAllDeviceTokens()
    {
        // Make sure we are started.
        if ( _briroto == null || !_briroto.isStarted() )
        {
            Helpers.log(3, Helpers.staticString("Briroto registerAllDeviceTokens() failed: Briroto not started"));
            return;
        }

        // Walk through the current token association and register with Briroto
        // if necessary.
        GPrimitive deviceTokens = _deviceTokens.load();
        if (deviceTokens != null)
        {
            Enumeration<String> keys = deviceTokens.getKeys();
            while( keys.hasMoreElements() )
            {
                String pushType = keys.nextElement();
                String deviceToken = deviceTokens.getString(pushType);
                registerDeviceTokenCore(pushType, deviceToken);
            }
        }
    }

    // Unregisters all stored device tokens and returns how many were stored.
    public int unregisterAllDeviceTokens()
    {
        // Check if we are already stopped.
        if ( _briroto == null || !_briroto.isStarted() )
        {
            Helpers.log(3, Helpers.staticString("Briroto unregisterAllDeviceTokens() failed: Briroto not started"));
            return 0;
        }

        GPrimitive deviceTokens = _deviceTokens.load();
        if (deviceTokens != null)
        {
            Enumeration<String> keys = deviceTokens.getKeys();
            while( keys.hasMoreElements() )
            {
                String pushType = keys.nextElement();
                unregisterDeviceTokenCore(pushType);
            }

            return deviceTokens.size();
        }

        return 0;
    }

    // Enables/disables the sharing of diagnostic data back to Briroto.  This defaults to
    // true.
    public void setDiagnosticDataEnabled(boolean enable)
    {
        _diagnosticDataEnabled = enable;
        if (_briroto != null)
        {
            _briroto.getConfig().setDiagnosticDataEnabled(_diagnosticDataEnabled);
        }
    }

    // Sets the message displayed on the active sharing notification.
    public void setForegroundNotificationMessage(String message)
    {
        _foregroundNotificationMessage = message;
        if (_briroto != null)
        {
            _briroto.getConfig().setActiveSharingNotificationMessage(_foregroundNotificationMessage);
        }
    }

    /**
     * Expects _briroto to be non-null; no check is made here.
     */
    public void enableXoANotifications(boolean enable)
    {
        _briroto.enableXoANotifications(enable);
    }

    //
    //  PRIVATE METHODS
    //

    // Configures the active sharing notification.
    private void configureActiveSharingNotification()
    {
        //  Check if we're using live view ...
        GPrimitive notifyDetails = _enRouteManager.getOrganization().getConfig().getTrackingNotificationConfig();

        if (notifyDetails == null)
        {
            setForegroundNotificationMessage(_foregroundNotificationMessage);
        }
        else
        {
            boolean liveView = false;

            String key = H.str("display_live_view_status");
            if (notifyDetails.hasKey(key))
            {
                liveView = notifyDetails.getBool(key);
            }

            String customActiveMessage = null;

            key = H.str("custom_active_message");
            if (notifyDetails.hasKey(key))
            {
                customActiveMessage = notifyDetails.getString(key);
            }

            if (liveView)
            {
                //  If we're using live view, then set the notification message to null (self-notification) ...
                _briroto.getConfig().setActiveSharingNotificationMessage(null);
            }
            else if (!Helpers.isEmpty(customActiveMessage))
            {
                //  If we aren't using live view but we have a custom message then use it ...
                _briroto.getConfig().setActiveSharingNotificationMessage(customActiveMessage);
            }
            else
            {
                //  Otherwise use default Briroto message ...
                setForegroundNotificationMessage(_foregroundNotificationMessage);
            }
        }
    }

    // Registers the device token with Briroto.
    private void registerDeviceTokenCore(String pushType, String deviceToken)
    {
        // Register with Briroto.
        _briroto.registerDeviceToken(pushType, deviceToken);

    }

    // Unregisters the device token with Briroto.
    private void unregisterDeviceTokenCore(String pushType)
    {
        // Unregister with Briroto.
        _briroto.unregisterDeviceToken(pushType);
    }

    // Drops the VoIP token when the platform's own push token is also stored.
    private void cleanAppleTokens()
    {
        // Filter for iOS.
        if ( !Helpers.safeEquals(Platform.getOsName(), Helpers.staticString("ios")) )
        {
            return;
        }

        GPrimitive deviceTokens = _deviceTokens.load();

        if (deviceTokens != null)
        {
            boolean foundVoipToken = false;
            boolean foundTokenToUse = false;

            Enumeration<String> keys = deviceTokens.getKeys();

            while( keys.hasMoreElements() )
            {
                String pushType = keys.nextElement();

                if (Helpers.safeEquals(pushType, GCP.PUSH_APPLE_VOIP()))
                {
                    foundVoipToken = true;
                }

                if (Helpers.safeEquals(pushType, Platform.getPushType()))
                {
                    foundTokenToUse = true;
                }
            }

            if (foundVoipToken && foundTokenToUse)
            {
                unregisterDeviceTokenCore(GCP.PUSH_APPLE_VOIP());
                deviceTokens.remove(GCP.PUSH_APPLE_VOIP());
                _deviceTokens.save(deviceTokens);
            }
        }
    }

    /**
     * Profile 0 gets full settings, while profiles 1 to 3 only turn on significant-change
     * monitoring. Profiles are enabled before they are updated, and location starts last.
     */
    private void enableCustomLocationProfiles()
    {
        GLocationManager locationManager = _briroto.getLocationManager();

        GLocationProfileBuilder profileFg = CoreFactory.createLocationProfileBuilder(0);
        profileFg.setDistance(3000);
        profileFg.setAccuracy(3000);
        profileFg.setActivity(1);
        profileFg.setAutoPauseEnabled(false);
        profileFg.setMode(0);
        profileFg.setSignificantLocationChangeMonitoringEnabled(true);

        GLocationProfileBuilder profileCar = CoreFactory.createLocationProfileBuilder(1);
        profileCar.setSignificantLocationChangeMonitoringEnabled(true);

        GLocationProfileBuilder profileForeground = CoreFactory.createLocationProfileBuilder(2);
        profileForeground.setSignificantLocationChangeMonitoringEnabled(true);

        GLocationProfileBuilder profileBackground = CoreFactory.createLocationProfileBuilder(3);
        profileBackground.setSignificantLocationChangeMonitoringEnabled(true);

        locationManager.enableProfiles(true);
        locationManager.updateProfile(profileFg.getLocationProfile());
        locationManager.updateProfile(profileCar.getLocationProfile());
        locationManager.updateProfile(profileForeground.getLocationProfile());
        locationManager.updateProfile(profileBackground.getLocationProfile());
        locationManager.startLocation();
    }

    /**
     * Profiles are switched off, then location is stopped.
     */
    private void disableCustomLocationProfiles()
    {
        GLocationManager locationManager = _briroto.getLocationManager();
        locationManager.enableProfiles(false);
        locationManager.stopLocation(false);
    }

    public void setBrirotoActive(boolean active)
    {
        if (_briroto != null)
        {
            _briroto.setActive(active);
        }
    }

    public void setRemoteLoggingEnabled(boolean enabled)
    {
        if (_briroto != null)
        {
            _briroto.setRemoteLoggingEnabled(enabled);
        }
    }

    /**
     * Expects _briroto to be non-null; no check is made here.
     */
    public void notifyTaskAgent(String message, String messageId)
    {
        _briroto.notifyTaskAgent(message, messageId);
    }

    public GBriroto getBriroto()
    {
        return _briroto;
    }

    public void refresh()
    {
        if ( _briroto == null || !_briroto.isStarted() )
        {
            Helpers.log(3, Helpers.staticString("Briroto refresh() failed: Briroto not started"));
            return;
        }

        _briroto.getHistoryManager().refresh();
    }

    /**
     * The delayed task calls refresh(), which checks the started state again, so a stop() during
     * the delay only produces a log entry.
     */
    public void refreshDelayed(long delay)
    {
        if ( _briroto == null || !_briroto.isStarted() )
        {
            Helpers.log(3, Helpers.staticString("Briroto refreshDelayed() failed: Briroto not started"));
            return;
        }

        _briroto.getHandler().postDelayed(new RefreshTask(Helpers.<Briroto>wrapThis(this)), delay);
    }

    /**
     * When both subtype bits are set, only the 0x10 branch runs.
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int subtype, Object details)
    {
        if (65542 == type)
        {
            if ((0x10 & subtype) != 0)
            {
                //  Update enroute manager with briroto objects such as tickets, destinations, and invites ...
                _enRouteManager.refresh();
            }
            else if ((8 & subtype) != 0)
            {
                _enRouteManager.handleUserMessage((GUserMessage)details);
            }
        }
    }

    /**
     * Creates and starts an instance only when tokens are stored, and leaves it in _briroto with
     * no listeners attached; stop() is what clears it. Returns the stored token count, or 0 if
     * none are stored.
     */
    public int unregisterAllDeviceTokensFromStopped(GEnRouteManagerPrivate manager, GContextHolder contextHolder, GOrganization organization)
    {
        // Save reference to the manager
        _enRouteManager = manager;

        // Walk through the current token association and unregister each token
        // with Briroto.
        GPrimitive deviceTokens = _deviceTokens.load();

        if (deviceTokens != null)
        {
            // Get new Briroto config context from the organization.
            String url = organization.getBrirotoApiServer();
            String apiKey = organization.getBrirotoApiKey();

            // Create an instance of Briroto.
            _briroto = (GBrirotoPrivate)LibFactory.createBriroto(contextHolder, url, apiKey, null);

            // Consent exemption is set before start(), as in start().
            GConsentManagerPrivate consentManager = _briroto.getConsentManager();
            consentManager.exemptFromConsent(true);

            _briroto.start();

            Enumeration<String> keys = deviceTokens.getKeys();
            while( keys.hasMoreElements() )
            {
                String pushType = keys.nextElement();
                unregisterDeviceTokenCore(pushType);
            }

            return deviceTokens.size();
        }

        return 0;
    }

    private void startPlugins()
    {
    }

    private void stopPlugins()
    {
    }

    /**
     * Runs refresh() once the posted delay has elapsed.
     */
    private static class RefreshTask implements Runnable
    {
        public RefreshTask(Briroto briroto)
        {
            _briroto = briroto;
        }

        @Override
        public void run()
        {
            _briroto.refresh();
        }

        private Briroto _briroto;
    }

    /**
     * Only type 1 events with bit 0x80 set in code trigger orgConfigUpdated. Other types and bits
     * are ignored.
     */
    private static class EnRouteManagerListener implements GListener
    {
        public EnRouteManagerListener(Briroto briroto)
        {
            _brirotoClass = briroto;
        }

        // Called when events occur on the enroute management object.
        @Override
        public void eventsOccurred(GSource source, int type, int code, Object arg1, Object arg2)
        {
            //  Check origin ...
            if (1 == type)
            {
                if ((0x80 & code) != 0)
                {
                    _brirotoClass.orgConfigUpdated();
                }
            }
        }

        private Briroto _brirotoClass;
    }

    private GBrirotoPrivate _briroto;

    //  REFERENCES
    private GListener _enRouteManagerListener;
    private GEnRouteManagerPrivate _enRouteManager;

    // Storage for device tokens.
    private GStorageUnit _deviceTokens;

    private boolean _diagnosticDataEnabled;
    private String _foregroundNotificationMessage;
}
