/*
 * Owns the SDK's shared services and every manager. It hands each of them a wrapped reference to
 * itself on start, and sends its own events through a CommonSink. start() brings up the plumbing,
 * then the account, location and the remaining services, then the server post, the platform
 * service, the active state and authentication. stop() announces the stop and then tears the parts
 * down, the diagnostics first and the config last. The _started flag gates most public calls, so
 * before start or after stop they return early, false or null. Settings such as ETA mode, history
 * lookback and sibling tickets are plain fields that can be read and set at any time.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GCardManager;
import com.briroto.android.api.GChatManager;
import com.briroto.android.api.GConfig;
import com.briroto.android.api.GCoreHealthCheck;
import com.briroto.android.api.GDirectionsManager;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GGroupManager;
import com.briroto.android.api.GHandoffManager;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.api.GRoutingRateCalculator;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTriggersManager;
import com.briroto.android.api.GUserManager;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GServiceWrapper;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * The central object of the SDK. It holds the context, the server and the key, the config, the
 * handler, the job queue and the server post, creates every manager in its constructor, starts
 * them in start() and stops them in stop(). Managers are created up front so that callers can
 * configure them (consent, data rates) before start().
 */
class BrirotoImpl implements GBrirotoPrivate
{
    public BrirotoImpl(GContextHolder contextHolder, String baseUrl, String apiKey, String prefix)
    {
        _contextHolder = contextHolder;
        Debug.init(contextHolder);
        _baseUrl = baseUrl;
        _apiKey = apiKey;
        // The same prefix rule as Config.load, so both read the same stored config.
        _prefix = (null == prefix) ? Config.buildPrefix(baseUrl) : prefix;

        _sink = new CommonSink(Helpers.staticString("Briroto"));
        // The handler, its manager and the job queue share one handler object, built before any
        // manager so start can pass them along.
        _handler = HalFactory.createHandler();
        _handlerManager = new HandlerManagerImpl(_handler);
        _jobQueue = new BackgroundJobQueue(_handler);

        // Config is read from storage right away, so the account saved by the caller is seen.
        _config = new Config();
        // The account loaded here is the one start later hands to the server post for logging in.
        _config.load(contextHolder, _prefix, baseUrl, apiKey);

        _correctedTime = new CorrectedTime();
        _serverPost = new ServerPost();
        _ticketProtocol = new TicketProtocol();
        _notificationCenter = new NotificationCenterImpl(contextHolder, _prefix);
        _contentResolver = new ContentProviderRegistry();
        _imageCache = new ImageCache();
        _networkManager = new NetworkManagerImpl();
        _dataRateCalculator = new DataRateCalculatorImpl();
        _routingRateCalculator = new RoutingRateCalculatorImpl();
        _batteryManager = new BatteryManager();
        _diagnosticsManager = new DiagnosticsManager();
        _userManager = new UserManager();
        _historyManager = new HistoryManager();
        _locationManager = new LocationManagerImpl();
        _directionsManager = new DirectionsManager();
        _triggersManager = new TriggerManager();
        _chatManager = new ChatManagerImpl();
        _groupManager = new GroupManagerImpl();
        _cardManager = new CardManager();
        _favoritesManager = new FavoritesManager();
        _premiumInvitesManager = new PremiumInvitesManagerImpl();
        _consentManager = new ConsentManagerImpl();
        _recipientsManager = new RecipientsManagerImpl();
        _messagesManager = new MessagesManager();
        _placesManager = new PlacesManager();
        _poiManager = new PoiManager();
        _linkedAccountsManager = new LinkedAccountsManager();
        _handoffManager = new HandoffManager();
        _wifiManager = new WifiManager();
        _calendarManager = new CalendarManagerImpl();
        _extensionManager = new ExtensionManagerImpl();
        _pairingManager = new PairingManager();
        _placeSearchEngine = new PlaceSearchEngine();
        _avatarUploader = new AvatarUploader();
        // Of the parts built here, the content resolver and the health check are never started or
        // stopped by this class.
        _coreHealthCheck = new CoreHealthCheck(contextHolder);

        _started = false;
        _active = false;
        _restoreHistory = false;
        _historyLookback = 0;
        _siblingsAllowed = false;
        _cardActivityLookbackEnabled = true;
        // ETA mode 1 is the default; in setEtaMode only mode 2 turns ETA on in the directions
        // manager.
        _etaMode = 1;
        _smsSendMode = 0;
    }

    //-----Lifecycle--------------------------------------------------------------------------------

    @Override
    public void start()
    {
        if (_started)
        {
            // A second start is ignored, so no manager is started twice.
            return;
        }
        Debug.log(3, Helpers.staticString("[Briroto.start] Starting"));
        GBrirotoPrivate self = getSelf();
        // The flag is set before the managers start, so calls they make back into isSharing,
        // okToPost or addLocation already see a started instance.
        _started = true;

        // Plumbing first: every manager below posts through these. The server post keeps its
        // login state, so each run gets a fresh one.
        _serverPost = new ServerPost();
        _config.start(self);
        _correctedTime.start();
        _jobQueue.start(2);
        // The handler manager gets the active state before the managers start; applyActive later
        // passes it to the rest.
        _handlerManager.setActive(_active);
        _imageCache.start(self);
        _networkManager.start(self);
        _dataRateCalculator.start(self);
        _routingRateCalculator.start(self);
        _batteryManager.start(self);
        _diagnosticsManager.start(self);
        _ticketProtocol.start(self);

        // The account: self user and the tickets of the previous run.
        _userManager.start(self);
        _historyManager.start(self);

        // Location and what is built on it.
        _locationManager.start(self);
        _directionsManager.start(self);
        _triggersManager.start(self);

        // The rest of the services.
        _chatManager.start(self);
        _groupManager.start(self);
        _cardManager.start(self);
        // The self user is read only after the user manager has started, so a stored account
        // already gives its id here.
        String userId = _userManager.getSelf().getId();
        // Favorites are stored per user id. With no user id yet, they fall under the instance
        // prefix instead.
        _favoritesManager.load(_contextHolder, Helpers.isEmpty(userId) ? _prefix : userId);
        _favoritesManager.start(self);
        _premiumInvitesManager.start(self);
        _consentManager.start(self);
        _recipientsManager.start(self);
        _messagesManager.start(self);
        _placesManager.start(self);
        _poiManager.start(self);
        _linkedAccountsManager.start(self);
        _wifiManager.start(self);
        _handoffManager.start(self);
        _calendarManager.start(self);
        _extensionManager.start(self);
        _pairingManager.start(self);
        _placeSearchEngine.start(self);
        _avatarUploader.start(self);
        _notificationCenter.start(self);

        // Server post logs in with the account that Config holds, then polls.
        _serverPost.start(self, _config.getCurrentAccount());
        _serverPost.setActive(_active);

        // The Android service keeps the process alive and registers push.
        _serviceWrapper = HalFactory.createServiceWrapper();
        _serviceWrapper.start(self);

        // The state is applied after every part has started, including the service wrapper created
        // just above, so each part receives the current value.
        applyActive();
        // Listeners learn of the start (type 1, 0x40) before authentication begins.
        eventsOccurred(self, 1, 0x40, null);

        // Login (or the cached token) leads to config fetch, history sync and the first post.
        _serverPost.authenticate();
        // isSharing asks the history manager, which has started by now. Location runs only if one
        // of our own tickets is active.
        startStopLocation();
    }

    @Override
    public void stop()
    {
        // A stop on a stopped instance does nothing, which lets logout call it in every state.
        if (!_started)
        {
            return;
        }
        Debug.log(3, Helpers.staticString("[Briroto.stop] Stopping"));
        GBrirotoPrivate self = getSelf();

        // Listeners hear about the stop while everything is still in place.
        eventsOccurred(self, 1, 0x80, null);
        // The flag is cleared right after the announcement, so calls made during teardown are
        // turned away by the _started checks.
        _started = false;

        // The rows still waiting leave with the server post's token, so diagnostics stop first.
        _diagnosticsManager.stop();
        // The service wrapper is dropped as well as stopped; applyActive skips it while it is
        // null.
        _serviceWrapper.stop();
        _serviceWrapper = null;
        _serverPost.stop();
        _notificationCenter.stop();
        _avatarUploader.stop();
        _placeSearchEngine.stop();
        _pairingManager.stop();
        _extensionManager.stop();
        _calendarManager.stop();
        _handoffManager.stop();
        _wifiManager.stop();
        _linkedAccountsManager.stop();
        _poiManager.stop();
        _placesManager.stop();
        _messagesManager.stop();
        _recipientsManager.stop();
        _consentManager.stop();
        _premiumInvitesManager.stop();
        _favoritesManager.stop();
        _cardManager.stop();
        _groupManager.stop();
        _chatManager.stop();
        _triggersManager.stop();
        _directionsManager.stop();
        _locationManager.stop();
        _historyManager.stop();
        _userManager.stop();
        _ticketProtocol.stop();
        _batteryManager.stop();
        _routingRateCalculator.stop();
        _dataRateCalculator.stop();
        _networkManager.stop();
        _imageCache.stop();
        _handlerManager.stop();
        _jobQueue.stop(false);
        _correctedTime.stop();
        _config.stop();

        // Listeners are dropped last, after teardown. Anyone who wants events from a later start
        // must add a listener again.
        _sink.removeAllListeners();
    }

    /**
     * Works on a stopped (or never started) instance: the stored token, the account and the data
     * kept for it are dropped, so the next start logs in from scratch.
     */
    @Override
    public void logout()
    {
        // Stopping first means no manager is running while the token and account are forgotten.
        stop();

        Debug.log(3, Helpers.staticString("[Briroto.logout] Forgetting account"));
        _config.forgetAccessToken();
        _config.forgetCurrentAccount();
        // Saved at once, so the forgotten token and account do not come back on the next load.
        _config.save();

        // The users kept for the account.
        UserManager.deleteStore(getSelf());
    }

    @Override
    public boolean isStarted()
    {
        return _started;
    }

    @Override
    public boolean isActive()
    {
        return _active;
    }

    @Override
    public void setActive(boolean active)
    {
        if (active == _active)
        {
            // Setting the same value again does nothing, not even the corrected-time notice.
            return;
        }
        _active = active;
        _correctedTime.stateChanged();
        Debug.log(3, Helpers.staticString("[Briroto.setActive] ") + Helpers.toString(active));

        if (!_started)
        {
            // While stopped, only the flag and the corrected time change; a later start applies
            // the flag through applyActive.
            return;
        }
        applyActive();
        // Listeners hear the change as type 1, 0x1000000. Becoming active also triggers a post
        // right away.
        eventsOccurred(getSelf(), 1, 0x1000000, null);
        if (_active)
        {
            _serverPost.doPost();
        }
    }

    @Override
    public boolean isSharing()
    {
        // Any active ticket of our own keeps location running.
        return _started && _historyManager.anyActive(false);
    }

    @Override
    public boolean isSharingSiblings()
    {
        return _started && _historyManager.anyActiveSibling();
    }

    @Override
    public boolean okToPost()
    {
        // Nothing goes out before start() or after a failed login.
        return _started && (4 != _serverPost.getAuthState());
    }

    @Override
    public void startStopLocation()
    {
        if (!_started)
        {
            return;
        }
        // The location manager gets only whether any of our own tickets is active. BatteryManager
        // also calls this when its battery verdict changes.
        _locationManager.startStopLocation(isSharing());
    }

    //-----Server and session-----------------------------------------------------------------------

    @Override
    public String getApiKey()
    {
        return _apiKey;
    }

    @Override
    public String getBaseUrl()
    {
        return _baseUrl;
    }

    @Override
    public String getPrefix()
    {
        return _prefix;
    }

    @Override
    public String getApiVersion()
    {
        return Helpers.staticString("2.109.300");
    }

    @Override
    public String getAccessToken()
    {
        return _serverPost.getAccessToken();
    }

    @Override
    public long getTime()
    {
        return _correctedTime.getTime();
    }

    @Override
    public GHandler getHandler()
    {
        return _handler;
    }

    @Override
    public GServerPost getServerPost()
    {
        return _serverPost;
    }

    @Override
    public GJobQueue getJobQueue()
    {
        return _jobQueue;
    }

    @Override
    public GHandlerManager getHandlerManager()
    {
        return _handlerManager;
    }

    @Override
    public GContextHolder getContextHolder()
    {
        return _contextHolder;
    }

    @Override
    public GCorrectedTime getCorrectedTime()
    {
        return _correctedTime;
    }

    @Override
    public GConfig getConfig()
    {
        return _config;
    }

    @Override
    public GConfigPrivate getConfigPrivate()
    {
        return _config;
    }

    @Override
    public GTicketProtocol getTicketProtocol()
    {
        return _ticketProtocol;
    }

    @Override
    public GNotificationCenter getNotificationCenter()
    {
        return _notificationCenter;
    }

    @Override
    public GContentResolver getContentResolver()
    {
        return _contentResolver;
    }

    //-----Managers---------------------------------------------------------------------------------

    @Override
    public GUserManager getUserManager()
    {
        return _userManager;
    }

    @Override
    public GHistoryManager getHistoryManager()
    {
        return _historyManager;
    }

    @Override
    public GLocationManager getLocationManager()
    {
        return _locationManager;
    }

    @Override
    public GLocationManagerPrivate getLocationManagerPrivate()
    {
        return _locationManager;
    }

    @Override
    public GBatteryManager getBatteryManager()
    {
        return _batteryManager;
    }

    @Override
    public GBatteryManagerPrivate getBatteryManagerPrivate()
    {
        return _batteryManager;
    }

    @Override
    public GNetworkManager getNetworkManager()
    {
        return _networkManager;
    }

    @Override
    public GNetworkManagerPrivate getNetworkManagerPrivate()
    {
        return _networkManager;
    }

    @Override
    public GDirectionsManager getDirectionsManager()
    {
        return _directionsManager;
    }

    @Override
    public GDirectionsManagerPrivate getDirectionsManagerPrivate()
    {
        return _directionsManager;
    }

    @Override
    public GRoutingRateCalculator getRoutingRateCalculator()
    {
        return _routingRateCalculator;
    }

    @Override
    public GDataRateCalculator getDataRateCalculator()
    {
        return _dataRateCalculator;
    }

    @Override
    public GTriggersManager getTriggersManager()
    {
        return _triggersManager;
    }

    @Override
    public GGroupManager getGroupManager()
    {
        return _groupManager;
    }

    @Override
    public GCardManager getCardManager()
    {
        return _cardManager;
    }

    @Override
    public GCardManagerPrivate getCardManagerPrivate()
    {
        return _cardManager;
    }

    @Override
    public GChatManager getChatManager()
    {
        return _chatManager;
    }

    @Override
    public GHandoffManager getHandoffManager()
    {
        return _handoffManager;
    }

    @Override
    public GCoreHealthCheck getCoreHealthCheck()
    {
        return _coreHealthCheck;
    }

    @Override
    public GConsentManagerPrivate getConsentManager()
    {
        return _consentManager;
    }

    @Override
    public GDiagnosticsManager getDiagnosticsManager()
    {
        return _diagnosticsManager;
    }

    @Override
    public GFavoritesManagerPrivate getFavoritesManager()
    {
        return _favoritesManager;
    }

    @Override
    public GLinkedAccountsManagerPrivate getLinkedAccountsManager()
    {
        return _linkedAccountsManager;
    }

    @Override
    public GCalendarManager getCalendarManager()
    {
        return _calendarManager;
    }

    @Override
    public GExtensionManager getExtensionManager()
    {
        return _extensionManager;
    }

    @Override
    public GPairingManagerPrivate getPairingManager()
    {
        return _pairingManager;
    }

    @Override
    public PlaceSearchEngine getPlaceSearchEngine()
    {
        return _placeSearchEngine;
    }

    @Override
    public GPoiManagerPrivate getPoiManagerPrivate()
    {
        return _poiManager;
    }

    @Override
    public GPremiumInvitesManagerPrivate getPremiumInvitesManager()
    {
        return _premiumInvitesManager;
    }

    @Override
    public GRecipientsManager getRecipientsManager()
    {
        return _recipientsManager;
    }

    @Override
    public GWifiManager getWifiManager()
    {
        return _wifiManager;
    }

    @Override
    public GImageCache getImageCache()
    {
        return _imageCache;
    }

    @Override
    public GImageCachePrivate getImageCachePrivate()
    {
        return _imageCache;
    }

    @Override
    public GAvatarUploader getAvatarUploader()
    {
        return _avatarUploader;
    }

    @Override
    public GMessagesManager getMessagesManager()
    {
        return _messagesManager;
    }

    @Override
    public PlaceProvider getPlacesManager()
    {
        return _placesManager;
    }

    //-----Locations--------------------------------------------------------------------------------

    @Override
    public void addLocation(GLocation location)
    {
        if (!_started)
        {
            return;
        }

        // Only shared locations are uploaded; everybody hears about the fix.
        if (isSharing())
        {
            // The fix is uploaded with the corrected time, not the device clock.
            _serverPost.addLocation(getTime(), location);
        }
        // Every fix reaches listeners as type 1, 0x100 with the location, whether shared or not.
        // AutoArrivalTracker re-checks its tickets on this event.
        eventsOccurred(getSelf(), 1, 0x100, location);
    }

    @Override
    public void declineLocation(GLocation location)
    {
        // There is no _started check, so a declined fix is logged with its horizontal accuracy in
        // any state.
        _diagnosticsManager.logEvent(Helpers.staticString("location"), Helpers.staticString("declined"), Helpers.toString(location.getHAccuracy()));
    }

    //-----Tickets and invites----------------------------------------------------------------------

    @Override
    public boolean sendTicket(GTicket ticket)
    {
        if (!_started || (null == ticket))
        {
            return false;
        }

        // A ticket is sent once: it must not belong to a briroto yet.
        GTicketPrivate ticketPrivate = (GTicketPrivate)ticket;
        // A ticket that already has a briroto returns false without reaching the history manager.
        if (null != ticketPrivate.getBriroto())
        {
            return false;
        }
        // The history manager's answer is returned as is.
        return _historyManager.sendTicket(ticketPrivate);
    }

    @Override
    public void requestTicket(GTicket ticket)
    {
        if (!_started || (null == ticket))
        {
            return;
        }

        // Each invite of the ticket carries a request; the server turns it into an invite for the
        // recipient to answer, and the ticket hears how it went (type 4, 0x20000 created).
        GTicketPrivate ticketPrivate = (GTicketPrivate)ticket;
        GArray<GInvite> invites = ticketPrivate.getInvites();
        // Each invite gets its own CreateRequestEndpoint, so a ticket with three invites queues
        // three requests, and a ticket with no invites sends nothing.
        for (int ii = 0, count = invites.length(); ii < count; ++ii)
        {
            // What the app tied to the request comes back with the ticket sent.
            GTicket request = invites.at(ii).getRequestTicket();
            if (null != request)
            {
                ticketPrivate.deriveContext(request);
            }
            _serverPost.invokeEndpoint(new CreateRequestEndpoint(getSelf(), ticketPrivate, (GInvitePrivate)invites.at(ii)), true);
        }
    }

    @Override
    public void viewTicket(GUserTicket userTicket)
    {
        if (!_started || (null == userTicket))
        {
            return;
        }
        _userManager.viewTicket(userTicket);
    }

    @Override
    public GEventSink decodeInvite(String code, int source)
    {
        // Cleaning runs before the started check. A code that is empty after cleanup returns null
        // just as a stopped instance does.
        String cleaned = cleanupInviteCode(code);
        if (!_started || Helpers.isEmpty(cleaned))
        {
            return null;
        }

        // The invite learns its code from the answer.
        return startDecode(cleaned, source, new InviteImpl());
    }

    @Override
    public void decodeInvite(String code, int source, GInvitePrivate invite)
    {
        String cleaned = cleanupInviteCode(code);
        if (!_started || Helpers.isEmpty(cleaned))
        {
            return;
        }
        // Works like the other overload, but the outcome goes to the caller's invite and nothing
        // is returned.
        startDecode(cleaned, source, invite);
    }

    @Override
    public String cleanupInviteCode(String code)
    {
        return TicketCode.cleanupInviteCode(code);
    }

    //-----Push-------------------------------------------------------------------------------------

    @Override
    public void handleRemoteNotification(String payload)
    {
        // Push payloads go to the notification center with no _started check.
        _notificationCenter.handle(payload);
    }

    @Override
    public void registerDeviceToken(String pushType, String deviceToken)
    {
        // Both the push type and the token must be non-empty, or nothing is sent.
        if (!_started || Helpers.isEmpty(pushType) || Helpers.isEmpty(deviceToken))
        {
            return;
        }
        // POST users/self/devices/{push type} {"token":..}
        GPrimitive body = new Primitive(2);
        body.put(Helpers.staticString("token"), deviceToken);
        // The callback reports success as 0x200. A failed register is only logged.
        _serverPost.invokeEndpoint(new ApiRequest(2, devicePath(pushType), body, new DeviceTokenCallback(getSelf(), pushType, true)), true);
    }

    @Override
    public void unregisterDeviceToken(String pushType)
    {
        if (!_started || Helpers.isEmpty(pushType))
        {
            return;
        }
        // DELETE users/self/devices/{push type}
        _serverPost.invokeEndpoint(new ApiRequest(4, devicePath(pushType), null, new DeviceTokenCallback(getSelf(), pushType, false)), true);
    }

    private static String devicePath(String pushType)
    {
        // The push type is URL-encoded, so a value with a slash or spaces stays a single path
        // segment.
        return Helpers.staticString("users/self/devices/") + Helpers.urlEncode(pushType);
    }

    /**
     * Tells listeners how a device token request went (type 65538, with the push type): 0x200
     * registered, 0x400 unregistered, 0x20000 unregister failed. A logout waits for the
     * unregister outcomes.
     */
    private static class DeviceTokenCallback implements Request.ResponseListener
    {
        public DeviceTokenCallback(GBrirotoPrivate briroto, String pushType, boolean register)
        {
            _briroto = briroto;
            _pushType = pushType;
            _register = register;
        }

        @Override
        public void onSuccess(Request request, GPrimitive json)
        {
            // A plain success is handled as a success with no extra data.
            onSuccessWithExtra(request, json, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive data, GPrimitive extra)
        {
            // The push type is the event's object, so a listener can tell which registration the
            // event is about.
            _briroto.eventsOccurred(_briroto, 65538, _register ? 0x200 : 0x400, _pushType);
        }

        @Override
        public void onError(Request request, String type)
        {
            Debug.log(4, Helpers.staticString("[Briroto] Device token request failed: ") + type);
            if (!_register)
            {
                _briroto.eventsOccurred(_briroto, 65538, 0x20000, _pushType);
            }
        }

        private GBrirotoPrivate _briroto;
        private String          _pushType;
        private boolean         _register;
    }

    @Override
    public void notifyTaskAgent(String agentId, String taskId)
    {
        if (!_started)
        {
            return;
        }
        // POST users/{agent's user id}/notify_task {"task_id":..}
        GPrimitive body = new Primitive(2);
        body.put(Helpers.staticString("task_id"), taskId);
        // The agent id is URL-encoded into the path. With no callback, the outcome is not
        // reported.
        String path = Helpers.staticString("users/") + Helpers.urlEncode(agentId) + Helpers.staticString("/notify_task");
        _serverPost.invokeEndpoint(new ApiRequest(2, path, body, null), true);
    }

    //-----Settings---------------------------------------------------------------------------------

    @Override
    public String getBrand()
    {
        return _brand;
    }

    @Override
    public void setBrand(String brand)
    {
        _brand = brand;
    }

    @Override
    public void allowSiblingTickets(boolean allow)
    {
        _siblingsAllowed = allow;
    }

    @Override
    public boolean areSiblingTicketsAllowed()
    {
        return _siblingsAllowed;
    }

    @Override
    public void enableXoANotifications(boolean enable)
    {
        // The setting is static on BrirotoService, so it applies whatever the state of this
        // instance.
        BrirotoService.enableXoaNotifications(enable);
    }

    @Override
    public long getCardActivityLookback()
    {
        // Card activity goes back as far as the ticket history does.
        return _historyLookback;
    }

    @Override
    public boolean getCardActivityLookbackEnabled()
    {
        return _cardActivityLookbackEnabled;
    }

    @Override
    public void setCardActivityLookbackEnabled(boolean enabled)
    {
        _cardActivityLookbackEnabled = enabled;
    }

    @Override
    public int getEtaMode()
    {
        return _etaMode;
    }

    @Override
    public void setEtaMode(int mode)
    {
        if (mode == _etaMode)
        {
            return;
        }
        // Before start the mode is only stored.
        _etaMode = mode;

        // Mode 2 runs the ETA machinery of the directions manager.
        if (_started)
        {
            // Mode 2 turns ETA on; any other mode turns it off.
            _directionsManager.setEtaEnabled(2 == mode);
        }
    }

    @Override
    public int getSmsSendMode()
    {
        return _smsSendMode;
    }

    @Override
    public void setSmsSendMode(int mode)
    {
        _smsSendMode = mode;
    }

    @Override
    public void setHistoryLookback(int lookback)
    {
        // The int is stored widened in a long field, and getCardActivityLookback returns the same
        // value.
        _historyLookback = lookback;
    }

    public long getHistoryLookback()
    {
        return _historyLookback;
    }

    @Override
    public void setRestoreHistory(boolean restore)
    {
        _restoreHistory = restore;
    }

    @Override
    public boolean isHistoryRestored()
    {
        return _restoreHistory;
    }

    @Override
    public boolean isInviteViewersTrackingEnabled()
    {
        return _config.isInviteViewersTrackingEnabled();
    }

    @Override
    public boolean isPushEchoingEbabled()
    {
        return _config.isPushEchoingEnabled();
    }

    @Override
    public void setRemoteLoggingEnabled(boolean enabled)
    {
        // The setting is kept in the config, where the diagnostics manager reads it; turning it on
        // sends the lines from level 3 (debug) up.
        _config.setRemoteLoggingEnabled(enabled);
        // Only the second level changes, to 3 when on and 7 when off; the first level stays as it
        // is.
        Debug.setLevels(Debug.getLevel(), enabled ? 3 : 7);
    }

    //-----GEventSink-------------------------------------------------------------------------------

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // Events go out with the wrapped reference as their source.
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    //-----Internal---------------------------------------------------------------------------------

    private GBrirotoPrivate getSelf()
    {
        // Managers, requests and callbacks all get this wrapped reference, not this.
        return Helpers.wrapThis(this);
    }

    /**
     * Hands the active state to every part that works differently in the foreground.
     */
    private void applyActive()
    {
        // Read once, so every part gets the same value.
        boolean active = _active;
        _handlerManager.setActive(active);
        _serverPost.setActive(active);
        _notificationCenter.setActive(active);
        _imageCache.setActive(active);
        _locationManager.setActive(active);
        _directionsManager.setActive(active);
        _chatManager.setActive(active);
        _handoffManager.setActive(active);
        _wifiManager.setActive(active);
        _calendarManager.setActive(active);
        _extensionManager.setActive(active);
        _diagnosticsManager.setActive(active);
        _historyManager.setActive(active);
        // The service wrapper exists only between start and stop, so outside that span it is
        // skipped.
        if (null != _serviceWrapper)
        {
            _serviceWrapper.setActive(active);
        }
    }

    /**
     * Queues the lookup of an invite code. The invite is the sink that reports the outcome: type
     * 2 with code 1 (decoded) or 2 (invalid), and the code as the object.
     */
    private GEventSink startDecode(String code, int source, GInvitePrivate invite)
    {
        InviteDecodeRequest request = new InviteDecodeRequest(getSelf(), code, source, invite);
        _serverPost.invokeEndpoint(request, true);
        // Callers of decodeInvite get the request object itself as the returned sink.
        return request;
    }

    /**
     * Called by InviteDecodeRequest with what the server said about a code. The user and the
     * ticket are kept by the user manager, so the ticket is found by its code from then on. A
     * decode the user asked for (source 1) is announced as a ticket (0x100000) or a request
     * (0x200000) received, with the user ticket as the object.
     */
    void inviteDecoded(GUserPrivate user, GTicketPrivate ticket, GInvitePrivate invite, int source, boolean request)
    {
        // Answers that arrive after stop are dropped.
        if (!_started)
        {
            return;
        }

        // A known user and a known ticket are reused, so each is kept once.
        GUserPrivate known = _userManager.addOrMergeUser(user);
        // The ticket is attached to the merged user, and held is the copy the user manager keeps,
        // which may be an existing one.
        GTicketPrivate held = _userManager.addTicket(known, ticket);
        // Decodes from any other source only store the user and the ticket, with no event.
        if (1 == source)
        {
            // A request is answered with a fresh ticket of ours that carries the request and goes
            // to whoever asks (the request's invites); the app may change it, then sends it.
            GTicketPrivate answer = held;
            if (request)
            {
                answer = new TicketImpl(false);
                answer.setDuration(held.getDuration());
                answer.setRequestTicket(held);
                // The answer ends when the request expires and lasts as long as the request.
                answer.setRequestEndTime(held.getExpireTime());
                GArray<GInvite> invites = held.getInvites();
                for (int ii = 0, count = invites.length(); ii < count; ++ii)
                {
                    // The invites are cloned, so changing the answer's invites leaves the
                    // request's invites untouched.
                    answer.addInvite(invites.at(ii).clone());
                }
            }
            // The invite passed to decodeInvite travels with the user ticket to the listeners.
            UserTicket userTicket = new UserTicket(known, answer, invite);
            eventsOccurred(getSelf(), 1, request ? 0x200000 : 0x100000, userTicket);
        }
    }

    //-----Members----------------------------------------------------------------------------------

    private GContextHolder                  _contextHolder;
    private String                          _baseUrl;
    private String                          _apiKey;
    private String                          _prefix;
    private CommonSink                      _sink;
    private GHandler                        _handler;
    private HandlerManagerImpl              _handlerManager;
    private BackgroundJobQueue              _jobQueue;
    private Config                          _config;
    private CorrectedTime                   _correctedTime;
    /**
     * Replaced on every start, so a reference taken in an earlier run points to a stopped server
     * post.
     */
    private ServerPost                      _serverPost;
    private TicketProtocol                  _ticketProtocol;
    private NotificationCenterImpl          _notificationCenter;
    private ContentProviderRegistry         _contentResolver;
    private ImageCache                      _imageCache;
    private NetworkManagerImpl              _networkManager;
    private DataRateCalculatorImpl          _dataRateCalculator;
    private RoutingRateCalculatorImpl       _routingRateCalculator;
    private BatteryManager                  _batteryManager;
    private DiagnosticsManager              _diagnosticsManager;
    private UserManager                     _userManager;
    private HistoryManager                  _historyManager;
    private LocationManagerImpl             _locationManager;
    private DirectionsManager               _directionsManager;
    private TriggerManager                  _triggersManager;
    private ChatManagerImpl                 _chatManager;
    private GroupManagerImpl                _groupManager;
    private CardManager                     _cardManager;
    private FavoritesManager                _favoritesManager;
    private PremiumInvitesManagerImpl       _premiumInvitesManager;
    private ConsentManagerImpl              _consentManager;
    private RecipientsManagerImpl           _recipientsManager;
    private MessagesManager                 _messagesManager;
    private PlacesManager                   _placesManager;
    private PoiManager                      _poiManager;
    private LinkedAccountsManager           _linkedAccountsManager;
    private HandoffManager                  _handoffManager;
    private WifiManager                     _wifiManager;
    private CalendarManagerImpl             _calendarManager;
    private ExtensionManagerImpl            _extensionManager;
    private PairingManager                  _pairingManager;
    private PlaceSearchEngine               _placeSearchEngine;
    private AvatarUploader                  _avatarUploader;
    private CoreHealthCheck                 _coreHealthCheck;
    /**
     * Set only between start and stop; null otherwise.
     */
    private GServiceWrapper                 _serviceWrapper;

    private boolean                         _started;
    /**
     * Kept across stop, so a later start applies the last value given.
     */
    private boolean                         _active;
    private boolean                         _restoreHistory;
    /**
     * Also returned as the card activity lookback.
     */
    private long                            _historyLookback;
    private boolean                         _siblingsAllowed;
    private boolean                         _cardActivityLookbackEnabled;
    private int                             _etaMode;
    private int                             _smsSendMode;
    private String                          _brand;
}
