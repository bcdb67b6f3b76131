/*
 * Bridges JavaScript actions from a Cordova web view to a single GEnRouteManager held by
 * ManagerWrapper, and reports that manager's state and events back as JSON text. execute matches
 * each action name to a handler. The handler reads positional arguments, keeps a default value
 * when a read throws, and either calls the manager or one of its task, session, pickup and chat
 * managers, or serializes their state through GPrimitive and CoreTools. Login, logout and shift
 * changes finish later: their callbacks are stored under a command key and answered when
 * eventsOccurred decodes the manager's event bits. eventsOccurred also forwards every event to the
 * callbacks collected by registerListener. Subscription follows a fixed order: pluginInitialize
 * creates the manager or subscribes to an existing one, start subscribes and starts it, each sync
 * event attaches the sub-managers, and onDestroy detaches from all of them.
 */
package com.briroto.enroute.hybrid.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.briroto.android.api.GChatManager;
import com.briroto.android.api.GChatMessage;
import com.briroto.android.api.GChatRoom;
import com.briroto.android.api.GCoreHealthCheck;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.CoreTools;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GEnRouteHealthCheck;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GOrganization;
import com.briroto.enroute.android.api.GPickup;
import com.briroto.enroute.android.api.GPickupManager;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GSessionManager;
import com.briroto.enroute.android.api.GTask;
import com.briroto.enroute.android.api.GTaskManager;
import com.briroto.enroute.android.api.ObjectEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every command handler is synchronized on this instance, and so is eventsOccurred, which the
 * manager calls because the class is its GListener. Pending-callback bookkeeping and event
 * delivery therefore never run at the same time. _callbacks maps a command key to the one callback
 * still waiting for that command's asynchronous outcome. Storing a new callback under a key
 * replaces the one already there, and the replaced callback gets no answer from this class.
 */
public class EnRoutePlugin extends CordovaPlugin implements GListener
{
    // internals
    private Map<String, CallbackContext> _callbacks  = new HashMap<String, CallbackContext>();
    /**
     * Callbacks handed over by registerListener. eventsOccurred sends each one a copy of every
     * event and keeps it open. Entries are only ever added here, one per registerListener call.
     */
    private List<CallbackContext>        _listeners  = new ArrayList<CallbackContext>();
    private GBriroto                     _briroto;

    // commands keys
    private static final String COMMAND_KEY_LOGIN           = "LOGIN";
    private static final String COMMAND_KEY_LOGOUT          = "LOGOUT";
    private static final String COMMAND_KEY_START_SHIFT     = "START_SHIFT";
    private static final String COMMAND_KEY_COMPLETE_SHIFT  = "COMPLETE_SHIFT";

    /**
     * Cordova runs this once when it loads the plugin. The manager is kept in the ManagerWrapper
     * singleton rather than in this object, so one may already exist when a new plugin instance
     * loads. If there is none, it is created from the application context, and this plugin
     * subscribes later in start. If one exists, this instance subscribes at once, so its events
     * arrive without another start call.
     */
    @Override
    protected void pluginInitialize()
    {
        if (null == ManagerWrapper.instance().manager()) {
            // The application context is used rather than the activity itself, so the manager does
            // not hold a reference to one activity.
            Context context = this.cordova.getActivity().getApplicationContext();
            ManagerWrapper.instance().create(context);
        } else {
            this.subscribeToListeners();
        }
    }

    /**
     * Detaches this instance from the manager and from each sub-manager that synced may have
     * attached it to. After that, a destroyed plugin receives no more events.
     */
    @Override
    public void onDestroy()
    {
        this.unsubscribeFromListeners();
    }

    /**
     * Picks the handler by exact, case-sensitive comparison of the action name, and passes it the
     * raw argument array and the callback. Returning true only means the name was recognised. Any
     * result is sent by the handler, either right away or later from eventsOccurred, and several
     * handlers send none at all.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException
    {
        if (action.equals("setActive")) {
            this.setActive(args, callbackContext);
        } else if (action.equals("setBaseUrl")) {
            this.setBaseUrl(args, callbackContext);
        } else if (action.equals("setAuthenticationMode")) {
            this.setAuthenticationMode(args, callbackContext);
        } else if (action.equals("setFetchCompletedTasks")) {
            this.setFetchCompletedTasks(args, callbackContext);
        } else if (action.equals("setForegroundNotificationMessage")) {
            this.setForegroundNotificationMessage(args, callbackContext);
        } else if (action.equals("registerDeviceToken")) {
            this.registerDeviceToken(args, callbackContext);
        } else if (action.equals("handleRemoteNotification")) {
            this.handleRemoteNotification(args, callbackContext);
        } else if (action.equals("registerListener")) {
            this.registerListener(args, callbackContext);
        } else if (action.equals("syncAccountState")) {
            this.syncAccountState(args, callbackContext);
        } else if (action.equals("syncHealthReport")) {
            this.syncHealthReport(args, callbackContext);
        } else if (action.equals("syncNotificationChannelReport")) {
            this.syncNotificationChannelReport(args, callbackContext);
        } else if (action.equals("start")) {
            this.start(args, callbackContext);
        } else if (action.equals("loginWithCredentials")) {
            this.loginWithCredentials(args, callbackContext);
        } else if (action.equals("loginWithToken")) {
            this.loginWithToken(args, callbackContext);
        } else if (action.equals("logout")) {
            this.logout(args, callbackContext);
        } else if (action.equals("logoutWithReason")) {
            this.logoutWithReason(args, callbackContext);
        } else if (action.equals("stop")) {
            this.stop(args, callbackContext);
        } else if (action.equals("syncTasksState")) {
            this.syncTasksState(args, callbackContext);
        } else if (action.equals("syncTasksStateLight")) {
            this.syncTasksStateLight(args, callbackContext);
        } else if (action.equals("refreshTasks")) {
            this.refreshTasks(args, callbackContext);
        } else if (action.equals("startTask")) {
            this.startTask(args, callbackContext);
        } else if (action.equals("createTask")) {
            this.createTask(args, callbackContext);
        } else if (action.equals("setTaskPhase")) {
            this.setTaskPhase(args, callbackContext);
        } else if (action.equals("setTaskVisibility")) {
            this.setTaskVisibility(args, callbackContext);
        } else if (action.equals("completeTask")) {
            this.completeTask(args, callbackContext);
        } else if (action.equals("addOrUpdateMetadataItem")) {
            this.addOrUpdateMetadataItem(args, callbackContext);
        } else if (action.equals("updateConfirmationImages")) {
            this.updateConfirmationImages(args, callbackContext);
        } else if (action.equals("setTravelModeForTask")) {
            this.setTravelModeForTask(args, callbackContext);
        } else if (action.equals("sendMessageToTask")) {
            this.sendMessageToTask(args, callbackContext);
        } else if (action.equals("syncSessionsState")) {
            this.syncSessionsState(args, callbackContext);
        } else if (action.equals("syncSessionsStateLight")) {
            this.syncSessionsStateLight(args, callbackContext);
        } else if (action.equals("refreshSessions")) {
            this.refreshSessions(args, callbackContext);
        } else if (action.equals("startSession")) {
            this.startSession(args, callbackContext);
        } else if (action.equals("arriveTaskForSession")) {
            this.arriveTaskForSession(args, callbackContext);
        } else if (action.equals("departTaskForSession")) {
            this.departTaskForSession(args, callbackContext);
        } else if (action.equals("completeSession")) {
            this.completeSession(args, callbackContext);
        } else if (action.equals("overrideLoggingLevels")) {
            this.overrideLoggingLevels(args, callbackContext);
        } else if (action.equals("setRemoteLoggingEnabled")) {
            this.setRemoteLoggingEnabled(args, callbackContext);
        } else if (action.equals("refreshPickups")) {
            this.refreshPickups(args, callbackContext);
        } else if (action.equals("setPickupPhase")) {
            this.setPickupPhase(args, callbackContext);
        } else if (action.equals("completePickup")) {
            this.completePickup(args, callbackContext);
        } else if (action.equals("claimPickup")) {
            this.claimPickup(args, callbackContext);
        } else if (action.equals("unclaimPickup")) {
            this.unclaimPickup(args, callbackContext);
        } else if (action.equals("sendMessageToPickup")) {
            this.sendMessageToPickup(args, callbackContext);
        } else if (action.equals("markMessagesAsRead")) {
            this.markMessagesAsRead(args, callbackContext);
        } else if (action.equals("markTaskMessagesAsRead")) {
            this.markTaskMessagesAsRead(args, callbackContext);
        } else if (action.equals("syncPickupsState")) {
            this.syncPickupsState(args, callbackContext);
        } else if (action.equals("syncPickupsStateLight")) {
            this.syncPickupsStateLight(args, callbackContext);
        } else if (action.equals("syncPickup")) {
            this.syncPickup(args, callbackContext);
        } else if (action.equals("startShift")) {
            this.startShift(args, callbackContext);
        } else if (action.equals("completeShift")) {
            this.completeShift(args, callbackContext);
        } else if (action.equals("checkGoogleLocationAccuracy")) {
            this.checkGoogleLocationAccuracy(args, callbackContext);
        } else if (action.equals("checkIsNetworkConstrained")) {
            this.checkIsNetworkConstrained(args, callbackContext);
        } else if (action.equals("checkCellularDataAvailable")) {
            this.checkCellularDataAvailable(args, callbackContext);
        } else if (action.equals("saveManualSortOrder")) {
            this.saveManualSortOrder(args, callbackContext);
        } else if (action.equals("syncManualSortOrder")) {
            this.syncManualSortOrder(args, callbackContext);
        } else if (action.equals("setAutoStartTasksAfterAutoCompletion")) {
            this.setAutoStartTasksAfterAutoCompletion(args, callbackContext);
        } else {
            // Unrecognised names end up here. Cordova turns a false return from execute into an
            // invalid-action error for the JavaScript caller.
            return false;
        }

        return true;
    }

    /**
     * Like the other setters below, this reads one argument, keeps a default if the read throws,
     * passes the value on, and sends no plugin result, so the JavaScript callbacks for this action
     * never fire.
     */
    private synchronized void setActive(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        boolean active = false;
        // A missing or unreadable first argument leaves active at false, and false is still
        // applied. A malformed call therefore deactivates the manager instead of being ignored.
        try { active = (args.getBoolean(0)); } catch (JSONException e) { }

        manager.setActive(active);
    }

    private synchronized void setBaseUrl(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        String baseUrl = null;
        try { baseUrl = args.getString(0); } catch (JSONException e) { }

        // A missing URL skips the manager call, so the current base URL stays in place.
        if (null != baseUrl) {
            manager.setBaseUrl(baseUrl);
        }
    }

    private synchronized void setAuthenticationMode(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        int authenticationMode = 0;
        // A missing or non-integer argument falls back to 0, and that value is still passed to the
        // manager.
        try { authenticationMode = (args.getInt(0)); } catch (JSONException e) { }

        manager.setAuthenticationMode(authenticationMode);
    }

    private synchronized void setFetchCompletedTasks(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        boolean fetch = false;
        // A missing argument means false is passed to the task manager.
        try { fetch = (args.getBoolean(0)); } catch (JSONException e) { }

        manager.getTaskManager().setFetchCompletedTasks(fetch);
    }

    private synchronized void setForegroundNotificationMessage(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        String message = null;
        try { message = args.getString(0); } catch (JSONException e) { }

        // A missing message reaches the manager as null. What null does is decided there.
        manager.setForegroundNotificationMessage(message);
    }

    private synchronized void registerDeviceToken(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        String token = null;
        String platform = null;
        // Both values are read in one try block. If the token read throws, the platform is never
        // read, and the manager is called only when both strings were obtained.
        try {
            token = args.getString(0);
            platform = args.getString(1);
        } catch (JSONException e) { }

        if (token != null && platform != null) {
            manager.registerDeviceToken(token, platform);
        }
    }

    private synchronized void handleRemoteNotification(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        String identifier = null;
        String alert = null;
        // Only the identifier is passed on. If reading the second element throws, the identifier
        // is already set and the notification is still handled.
        try {
            identifier = args.getString(0);
            alert = args.getString(1);
        } catch (JSONException e) { }

        if (identifier != null) {
            manager.handleRemoteNotification(identifier);
        }
    }

    private synchronized void registerListener(final JSONArray args, final CallbackContext callbackContext)
    {
        // No result is sent now. The callback is answered only from eventsOccurred, with
        // keep-callback set, once for each event that arrives after this call.
        _listeners.add(callbackContext);
    }

    private synchronized void syncAccountState(final JSONArray args, final CallbackContext callbackContext)
    {
        // Builds one account snapshot. loginNeeded, started, authenticationMode and isOnShift are
        // always present. The agent, onShiftModified, org, authToken and baseUrl keys appear only
        // when their values are non-null. For example, before login with no base URL set and no
        // agent, the object holds just the four fixed keys plus isLocationAccuracyAuthFull when a
        // Briroto instance exists.
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GPrimitive prim = CoreFactory.createPrimitive(2);

        prim.put("loginNeeded", manager.isLoginNeeded());
        prim.put("started", manager.isStarted());

        GAgent loggedInAgent = manager.getLoggedInAgent();
        if (null != loggedInAgent) {
            prim.put("loggedInAgent", commonObjToPrimitive(loggedInAgent));
            // onShiftModified is read from the agent, so it is present only together with
            // loggedInAgent.
            prim.put("onShiftModified", loggedInAgent.getOnShiftModified());
        }

        GOrganization loggedInOrg = manager.getOrganization();
        if (null != loggedInOrg) {
            prim.put("loggedInOrg", commonObjToPrimitive(loggedInOrg));
        }

        String authToken = manager.getEnRouteToken();
        if (null != authToken) {
            prim.put("authToken", authToken);
        }

        String baseUrl = manager.getBaseUrl();
        if (null != baseUrl) {
            prim.put("baseUrl", baseUrl);
        }

        if (null != manager.getBriroto()) {
            // This is true only when the authorization value is 0. The key is left out entirely
            // when no Briroto instance exists.
            prim.put("isLocationAccuracyAuthFull",
                manager.getBriroto().getLocationManager().getLocationAccuracyAuthorization() == 0);
        }

        prim.put("authenticationMode", manager.getAuthenticationMode());
        prim.put("isOnShift", manager.isOnShift());

        // The snapshot goes out as a JSON string in an OK result, so the JavaScript side must
        // parse it.
        final String ret = CoreTools.primitiveToString(prim);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
    }

    private synchronized void syncHealthReport(final JSONArray args, final CallbackContext callbackContext)
    {
        // Combines two health checks into one JSON object. The first two keys come from the
        // enRoute check and the rest from the core check. Flag-like checks are read with getBool
        // and the others with getLong, so consumers get booleans and numbers respectively.
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GEnRouteHealthCheck enRouteHealthCheck = manager.getEnRouteHealthCheck();
        // hook to gapi
        GBriroto gapiBriroto = manager.getBriroto();
        // some very bad conditions but we should double check
        if (null == gapiBriroto) {
            // When the Briroto instance or its core check is missing, the error "failed" is sent
            // and no partial report goes out.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "failed"));
            return;
        }
        GCoreHealthCheck coreHealthCheck = gapiBriroto.getCoreHealthCheck();
        if (null == coreHealthCheck) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "failed"));
            return;
        }

        GPrimitive prim = CoreFactory.createPrimitive(2);

        prim.put("isLoginNeeded", enRouteHealthCheck.checkLoggedInState().getValue().getBool());
        prim.put("sharingCompliance", enRouteHealthCheck.checkSharingCompliance().getValue().getBool());

        prim.put("locationAuth", coreHealthCheck.checkLocationAuth().getValue().getLong());
        prim.put("notificationAuth", coreHealthCheck.checkNotificationAuth().getValue().getLong());
        prim.put("batteryOptimization", coreHealthCheck.checkBatteryOptimization().getValue().getBool());
        prim.put("locationAccuracy", coreHealthCheck.checkLocationAccuracyAuth().getValue().getLong());
        prim.put("mobileData", coreHealthCheck.checkMobileDataAvailability().getValue().getLong());
        prim.put("restrictBackground", coreHealthCheck.checkRestrictBackgroundStatus().getValue().getLong());
        prim.put("wifiScanning", coreHealthCheck.checkIsWifiScanningEnabled().getValue().getBool());
        prim.put("btScanning", coreHealthCheck.checkIsBluetoothScanningEnabled().getValue().getBool());

        final String ret = CoreTools.primitiveToString(prim);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
    }

    private synchronized void syncNotificationChannelReport(final JSONArray args, final CallbackContext callbackContext)
    {
        // Notification channels exist only from Android 8.0 (API level 26). Older devices get an
        // OK result with an empty string instead of a JSON array, and callers must accept both.
        if (Build.VERSION.SDK_INT < 26) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ""));
            return;
        }

        // Fixed channel ids that this report looks up.
        final String ENROUTE_CHANNEL_ID      = "briroto_enroute_channel";
        final String REGULAR_CHANNEL_ID      = "briroto_channel";
        final String MESSAGE_CHANNEL_ID      = "briroto_message_channel";
        final String USER_MESSAGE_CHANNEL_ID = "briroto_user_msg_channel";

        GPrimitive prim = CoreFactory.createPrimitive(1);
        Context context = this.cordova.getActivity().getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Each id is looked up in turn, and channels that do not exist are skipped. The array
        // therefore holds zero to four objects in the order of channelIds. For example, if only
        // the regular and message channels exist, it holds two objects with the regular channel
        // first.
        String[] channelIds = {ENROUTE_CHANNEL_ID, REGULAR_CHANNEL_ID, MESSAGE_CHANNEL_ID, USER_MESSAGE_CHANNEL_ID};
        for (int i = 0; i < channelIds.length; i++){
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelIds[i]);
            if (null != notificationChannel) {
                GPrimitive channelObject = CoreFactory.createPrimitive(2);

                channelObject.put("id", notificationChannel.getId());
                // getName returns a CharSequence, which is converted to a String before it is
                // stored.
                channelObject.put("name", notificationChannel.getName().toString());
                channelObject.put("importance", notificationChannel.getImportance());
                channelObject.put("lights", notificationChannel.shouldShowLights());
                channelObject.put("dnd_bypass", notificationChannel.canBypassDnd());
                channelObject.put("isBlockable", notificationChannel.isBlockable());
                channelObject.put("hasUserSetImportance", notificationChannel.hasUserSetImportance());
                channelObject.put("hasUserSetSound", notificationChannel.hasUserSetSound());

                prim.put(channelObject);
            }
        }

        final String ret = CoreTools.primitiveToString(prim);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
    }

    private synchronized void start(final JSONArray args, final CallbackContext callbackContext)
    {
        // Subscribes before starting, so events raised while the manager starts already reach
        // eventsOccurred. Each start call subscribes again, and no result is sent.
        subscribeToListeners();
        ManagerWrapper.instance().manager().start();
    }

    private synchronized void loginWithCredentials(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();
        // The callback is stored before the manager is called. The immediate failure path below
        // and the later completion event both answer through loginCompleted, which looks the
        // callback up under this key.
        _callbacks.put(COMMAND_KEY_LOGIN, callbackContext);

        String username = null;
        String password = null;
        try {
            username = args.getString(0);
            password = args.getString(1);
        } catch (JSONException e) { }

        // A false return answers at once with this fixed reason. Otherwise the outcome arrives
        // later as event bit 0x1. Missing arguments reach the manager as null, and the manager
        // decides whether they are valid.
        if (!manager.loginWithCredentials(username, password)) {
            this.loginCompleted(false, "loginWithCredentials() failed validation");
        }
    }

    private synchronized void loginWithToken(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();
        // Stored before the call for the same reason as in loginWithCredentials.
        _callbacks.put(COMMAND_KEY_LOGIN, callbackContext);

        String token = null;
        long tokenExpiration = 0L;
        try {
            token = args.getString(0);
            // If the token read throws, the token stays null and the expiration stays 0. If only
            // the expiration read throws, the real token is sent with expiration 0.
            tokenExpiration = args.getLong(1);
        } catch (JSONException e) { }

        if (!manager.loginWithToken(token, tokenExpiration)) {
            this.loginCompleted(false, "loginWithToken() failed validation");
        }
    }

    private synchronized void logout(final JSONArray args, final CallbackContext callbackContext)
    {
        // Answered by logoutCompleted once the manager reports event bit 0x2. The logout itself
        // goes through ManagerWrapper rather than directly to the manager.
        _callbacks.put(COMMAND_KEY_LOGOUT, callbackContext);
        ManagerWrapper.instance().logout();
    }

    private synchronized void logoutWithReason(final JSONArray args, final CallbackContext callbackContext)
    {
        _callbacks.put(COMMAND_KEY_LOGOUT, callbackContext);
        int reason = 0;
        // A missing or unreadable reason falls back to 0, and the logout still proceeds.
        try { reason = args.getInt(0); } catch (JSONException e) { }
        ManagerWrapper.instance().logout(reason);
    }

    private synchronized void stop(final JSONArray args, final CallbackContext callbackContext)
    {
        // Stops the manager but leaves this plugin subscribed. No result is sent.
        ManagerWrapper.instance().manager().stop();
    }

    private synchronized void syncTasksState(final JSONArray args, final CallbackContext callbackContext)
    {
        // Full task snapshot. When the manager is not started, or the task list is null, the
        // result is an object with no tasks key, which is distinct from a tasks key holding an
        // empty array. Each task is encoded with the truncate_locations setting. Chat history is
        // added when its room is known locally, and travelMode is always added.
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GPrimitive prim = CoreFactory.createPrimitive(2);

        if (manager.isStarted()) {
            GArray<GTask> tasks = manager.getTaskManager().getTasks();
            if (null != tasks) {
                GPrimitive tasksObject = CoreFactory.createPrimitive(1);
                GPrimitive taskSettings = CoreFactory.createPrimitive(2);
                taskSettings.put("truncate_locations", true);
                // The chat manager is fetched once from the Briroto instance and reused for every
                // task in the loop.
                GChatManager chatManager = manager.getBriroto().getChatManager();

                for (GTask task : tasks) {
                    GPrimitive taskObject = commonObjToPrimitive(task, taskSettings);

                    String chatRoomId = task.getChatRoomId();
                    // A task with no chat room id, or whose room is not in the chat manager, gets
                    // neither chatMessages nor lastReadSequenceNumber.
                    if (chatRoomId != null) {
                        GChatRoom chatRoom = chatManager.getChatRoom(chatRoomId);
                        if (null != chatRoom) {
                            GArray<GChatMessage> messages = chatRoom.getChatMessages();

                            GPrimitive messagesObject = CoreFactory.createPrimitive(1);
                            for (GChatMessage message : messages) {
                                GPrimitive messageObject = commonObjToPrimitive(message);
                                messagesObject.put(messageObject);
                            }
                            taskObject.put("chatMessages", messagesObject);
                            taskObject.put("lastReadSequenceNumber", chatRoom.getLastReadSequenceNumber());
                        }
                    }

                    // travelMode is stored even when the task manager returns null for it.
                    String travelMode = manager.getTaskManager().getTravelModeForTask(task);
                    taskObject.put("travelMode", travelMode);

                    tasksObject.put(taskObject);
                }

                prim.put("tasks", tasksObject);
            }
        }

        final String ret = CoreTools.primitiveToString(prim);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
    }

    private synchronized void syncTasksStateLight(final JSONArray args, final CallbackContext callbackContext)
    {
        // Compact variant, keyed by task id instead of listed as an array. For example, task 42
        // becomes tasks_data {"42": {phase, ticket, ticketVisible}}. A task without an operation
        // is left out entirely, including its phase. The ticket is encoded with both
        // truncate_locations and ticket_light, and appears only when the operation has one.
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GPrimitive prim = CoreFactory.createPrimitive(2);

        if (manager.isStarted()) {
            GArray<GTask> tasks = manager.getTaskManager().getTasks();
            if (null != tasks) {
                // reading task data
                GPrimitive tasks_data = CoreFactory.createPrimitive(2);
                GPrimitive taskSettings = CoreFactory.createPrimitive(2);
                taskSettings.put("truncate_locations", true);
                taskSettings.put("ticket_light", true);

                for (GTask task : tasks) {
                    GOperation operation = task.getOperation();
                    if (null == operation) {
                        continue;
                    }
                    GPrimitive taskData = CoreFactory.createPrimitive(2);
                    // phase
                    String taskPhase = task.getPhase();
                    taskData.put("phase", taskPhase);
                    // ticket
                    GTicket operationTicket = operation.getTicket();
                    if (null != operationTicket) {
                        GPrimitive ticketObject = commonObjToPrimitive(operationTicket, taskSettings);
                        taskData.put("ticket", ticketObject);
                    }
                    // ticketVisible
                    boolean isVisible = operation.isTicketVisible();
                    taskData.put("ticketVisible", isVisible);

                    // The id is turned into a string key by concatenation. Two tasks with the same
                    // id would leave only the later entry.
                    tasks_data.put("" + task.getId(), taskData);
                }

                prim.put("tasks_data", tasks_data);
            }
        }

        final String ret = CoreTools.primitiveToString(prim);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
    }

    private synchronized void refreshTasks(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();
        // Refreshes the whole manager, not only its task manager. No result is sent.
        manager.refresh();
    }

    private synchronized void startTask(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        long taskId = -1L;
        // Used when the second argument cannot be read. For example, args [42] set taskId to 42,
        // getInt(1) throws, and the duration stays 14400000. If the first read throws, taskId
        // stays -1 and the lookup below decides what happens.
        int duration = 14400000; // 4 hours
        try {
            taskId = args.getLong(0);
            duration = args.getInt(1);
        } catch (JSONException e) { }

        GTask task = manager.getTaskManager().findTaskById(taskId);
        // An unknown task id ends the call without any result.
        if (null == task) {
            return;
        }

        manager.getTaskManager().startTask(task, duration);
    }

    private synchronized void createTask(final JSONArray args, final CallbackContext callbackContext)
    {
        GPrimitive taskData = null;

        try {
            final String jsonString = args.getString(0);
            // The first argument is a JSON string that is parsed into a GPrimitive. Nothing is
            // created if the read throws or no primitive comes back.
            taskData = CoreTools.stringToPrimitive(jsonString);
        } catch (JSONException e) { }

        if (null == taskData) {
            return;
        }

        boolean isSimulator = true;
        ManagerWrapper.instance().manager().getTaskManager().createTask(taskData, isSimulator);
    }

    private synchronized void setTaskPhase(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        long taskId = -1L;
        // The empty phase doubles as a "not read" marker. If either read throws before the phase
        // is set, it stays empty and the call ends. An explicitly empty phase string is turned
        // away the same way.
        String phase = "";
        try {
            taskId = args.getLong(0);
            phase = args.getString(1);
        } catch (JSONException e) { }

        if ("".equals(phase)) {
            return;
        }

        GTask task = manager.getTaskManager().findTaskById(taskId);
        if (null == task) {
            return;
        }

        manager.getTaskManager().setTaskPhase(task, phase);
    }

    private synchronized void setTaskVisibility(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        // optLong and optString never throw. A missing id becomes -1 and is looked up like any
        // other id, and a missing visibility becomes an empty string that is passed on unchanged.
        long taskId = args.optLong(0, -1L);
        String visibility = args.optString(1, "");

        GTask task = manager.getTaskManager().findTaskById(taskId);
        if (null == task) {
            return;
        }

        GOperation operation = task.getOperation();
        if (null == operation) {
            return;
        }

        operation.setTicketVisible(visibility);
    }

    private synchronized void completeTask(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        long taskId = -1L;
        try {
            taskId = args.getLong(0);
        } catch (JSONException e) { }

        // The task manager completes the task's operation rather than the task object. A task that
        // is unknown or has no operation is left untouched.
        GTask task = manager.getTaskManager().findTaskById(taskId);
        if (null == task) {
            return;
        }

        GOperation operation = task.getOperation();
        if (null == operation) {
            return;
        }

        manager.getTaskManager().completeOperation(operation);
    }

    private synchronized void addOrUpdateMetadataItem(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        long taskId = -1L;
        String key = null;
        GPrimitive valuePrim = null;
        try {
            taskId = args.getLong(0);
            key = args.getString(1);
            // The third element may be any JSON value. org.json values are never GVector, so
            // commonObjToPrimitive hands them to ObjectEncoder. If any of the three reads throws,
            // or conversion yields null, nothing is stored.
            Object valueObj = args.get(2);
            valuePrim = commonObjToPrimitive(valueObj);
        } catch (JSONException e) { }

        if (key == null || valuePrim == null) {
            return;
        }

        GTask task = manager.getTaskManager().findTaskById(taskId);
        if (null == task) {
            return;
        }

        manager.getTaskManager().addOrUpdateMetadataItem(task, key, valuePrim);
    }

    private synchronized void updateConfirmationImages(final JSONArray args, final CallbackContext callbackContext)
    {
        long taskId = -1L;
        GPrimitive imagesPrim = null;
        try {
            // The task id is read first. If it cannot be read, the images are never parsed and the
            // call ends at the null check. The id is passed on without being looked up here.
            taskId = args.getLong(0);
            final String jsonString = args.getString(1);
            imagesPrim = CoreTools.stringToPrimitive(jsonString);
        } catch (JSONException e) { }

        if (null == imagesPrim) {
            return;
        }

        ManagerWrapper.instance().manager().getTaskManager().updateTaskConfirmationImages(taskId, imagesPrim);
    }

    private synchronized void setTravelModeForTask(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        long taskId = -1L;
        String travelMode = null;
        try {
            taskId = args.getLong(0);
            travelMode = args.getString(1);
        } catch (JSONException e) { }

        // Answers "failed" when the mode is missing or the task is unknown. After a successful
        // hand-off to the task manager it sends no result.
        if (null == travelMode) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "failed"));
            return;
        }

        GTask task = manager.getTaskManager().findTaskById(taskId);
        if (null == task) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "failed"));
            return;
        }

        manager.getTaskManager().setTravelModeForTask(task, travelMode);
    }

    private synchronized void sendMessageToTask(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        long taskId = -1L;
        String message = null;
        long posId = -1L;
        try {
            taskId = args.getLong(0);
            message = args.getString(1);
            // If only this third read throws, posId stays -1 while taskId and message are already
            // set. For example, args [42, "hi"] still send "hi" to task 42 with posId -1. Every
            // path through this method sends exactly one result.
            posId = args.getLong(2);
        } catch (JSONException e) { }

        if (null == message) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "failed"));
            return;
        }

        GTask task = manager.getTaskManager().findTaskById(taskId);
        if (null == task) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "failed"));
            return;
        }

        // A false return from the task manager becomes the error "failed". Success is an OK result
        // with no message.
        boolean result = manager.getTaskManager().sendMessage(task, message, posId);
        if (!result) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "failed"));
            return;
        }

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    private synchronized void markTaskMessagesAsRead(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        long taskId = -1L;
        try {
            taskId = args.getLong(0);
        } catch (JSONException e) { }

        GTask task = manager.getTaskManager().findTaskById(taskId);
        if (null == task) {
            return;
        }

        // Resolves the task's chat room and marks it read through the Briroto chat manager. A task
        // without a room is skipped, and no result is sent on any path.
        String chatRoomId = task.getChatRoomId();
        if (null == chatRoomId) {
            return;
        }

        GChatManager chatManager = manager.getBriroto().getChatManager();
        chatManager.setRoomAsRead(chatRoomId);
    }

    private synchronized void syncSessionsState(final JSONArray args, final CallbackContext callbackContext)
    {
        // Has the same shape as syncTasksState. Sessions are encoded with truncate_locations and
        // carry no chat data. The result has no sessions key when the manager is not started, or
        // when the session manager or its list is null.
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GPrimitive resultObj = CoreFactory.createPrimitive(2);

        if (manager.isStarted()) {
            GSessionManager sessionManager = manager.getSessionManager();
            if (null != sessionManager) {
                GArray<GSession> sessions = sessionManager.getSessions();
                if (null != sessions) {
                    GPrimitive settings = CoreFactory.createPrimitive(2);
                    settings.put("truncate_locations", true);

                    GPrimitive sessionsObj = CoreFactory.createPrimitive(1);
                    for (GSession session : sessions) {
                        GPrimitive prim = commonObjToPrimitive(session, settings);
                        sessionsObj.put(prim);
                    }

                    resultObj.put("sessions", sessionsObj);
                }
            }
        }

        final String ret = CoreTools.primitiveToString(resultObj);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
    }

    private synchronized void syncSessionsStateLight(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GPrimitive resultObj = CoreFactory.createPrimitive(2);

        // The two early returns send the same empty object as the not-started case, so callers see
        // all three no-data cases alike.
        if (manager.isStarted()) {
            GSessionManager sessionManager = manager.getSessionManager();
            if (null == sessionManager) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, CoreTools.primitiveToString(resultObj)));
                return;
            }
            GArray<GSession> sessions = sessionManager.getSessions();
            if (null == sessions) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, CoreTools.primitiveToString(resultObj)));
                return;
            }
            // reading sessions data
            GPrimitive sessions_data = CoreFactory.createPrimitive(2);
            // Despite its name, this settings object also asks for ticket_light, matching the
            // compact task and pickup variants.
            GPrimitive locationSettings = CoreFactory.createPrimitive(2);
            locationSettings.put("truncate_locations", true);
            locationSettings.put("ticket_light", true);

            for (GSession session : sessions) {
                // Each entry describes the session's active task. Sessions without one are left
                // out. Unlike the compact task variant, there is no ticketVisible field.
                GTask activeTask = session.getActiveTask();
                if (null == activeTask) {
                    continue;
                }
                GPrimitive sessionData = CoreFactory.createPrimitive(2);
                // phase
                String taskPhase = activeTask.getPhase();
                sessionData.put("phase", taskPhase);
                // ticket
                GOperation activeOperation = activeTask.getOperation();
                if (null != activeOperation) {
                    GTicket operationTicket = activeOperation.getTicket();
                    if (null != operationTicket) {
                        GPrimitive ticketObject = commonObjToPrimitive(operationTicket, locationSettings);
                        sessionData.put("ticket", ticketObject);
                    }
                }

                sessions_data.put("" + session.getId(), sessionData);
            }

            resultObj.put("sessions_data", sessions_data);
        }

        final String ret = CoreTools.primitiveToString(resultObj);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
    }

    private synchronized void refreshSessions(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();
        // Only refreshes when a session manager exists. No result is sent.
        GSessionManager sessionManager = manager.getSessionManager();
        if (null != sessionManager) {
            sessionManager.refresh();
        }
    }

    private synchronized void startSession(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GSessionManager sessionManager = manager.getSessionManager();
        if (null == sessionManager) {
            return;
        }

        // A missing id becomes -1 and goes through the same lookup. Like the other session
        // actions, this ends quietly when the manager, the session or the task cannot be found.
        long sessionId = args.optLong(0, -1L);

        GSession session = sessionManager.findSessionById(sessionId);
        if (null == session) {
            return;
        }

        sessionManager.startSession(session);
    }

    private synchronized void arriveTaskForSession(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GSessionManager sessionManager = manager.getSessionManager();
        if (null == sessionManager) {
            return;
        }

        long sessionId = args.optLong(0, -1L);
        // The second argument is treated as a task id and looked up in the task manager. Both the
        // session and the task must be found before the arrive is performed.
        long eventId = args.optLong(1, -1L);

        // find session
        GSession session = sessionManager.findSessionById(sessionId);
        if (null == session) {
            return;
        }
        // find related task by event id
        GTaskManager taskManager = manager.getTaskManager();
        GTask task = taskManager.findTaskById(eventId);
        if (null == task) {
            return;
        }
        // perform arrive
        sessionManager.arriveTaskForSession(session, task);
    }

    private synchronized void departTaskForSession(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GSessionManager sessionManager = manager.getSessionManager();
        if (null == sessionManager) {
            return;
        }

        long sessionId = args.optLong(0, -1L);
        long eventId = args.optLong(1, -1L);
        // The reason defaults to an empty string and is passed through unchanged.
        String reason = args.optString(2, "");

        // find session
        GSession session = sessionManager.findSessionById(sessionId);
        if (null == session) {
            return;
        }
        // find related task by event id
        GTaskManager taskManager = manager.getTaskManager();
        GTask task = taskManager.findTaskById(eventId);
        if (null == task) {
            return;
        }
        // perform depart
        sessionManager.departTaskForSession(session, task, reason);
    }

    private synchronized void completeSession(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GSessionManager sessionManager = manager.getSessionManager();
        if (null == sessionManager) {
            return;
        }

        // A missing id becomes -1. Unknown sessions are ignored without any result.
        long sessionId = args.optLong(0, -1L);

        GSession session = sessionManager.findSessionById(sessionId);
        if (null == session) {
            return;
        }

        sessionManager.completeSession(session);
    }

    private synchronized void overrideLoggingLevels(final JSONArray args, final CallbackContext callbackContext)
    {
        // These defaults apply per value. For example, args [3] give toClient 3, while the failed
        // second read leaves toServer at 7.
        int toClient = 7;
        int toServer = 7;
        try {
            toClient = args.getInt(0);
            toServer = args.getInt(1);
        } catch (JSONException e) { }

        ManagerWrapper.instance().manager().overrideLoggingLevels(toClient, toServer);
    }

    private synchronized void setRemoteLoggingEnabled(final JSONArray args, final CallbackContext callbackContext)
    {
        boolean enable = false;
        // A missing argument disables remote logging, because false is still passed on.
        try { enable = args.getBoolean(0); } catch (JSONException e) { }

        ManagerWrapper.instance().manager().setRemoteLoggingEnabled(enable);
    }

    private synchronized void refreshPickups(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();
        GPickupManager pickupManager = manager.getPickupManager();
        // Refreshes only when a pickup manager exists. No result is sent.
        if (null != pickupManager) {
            pickupManager.refresh();
        }
    }

    private synchronized void setPickupPhase(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GPickupManager pickupManager = manager.getPickupManager();
        if (null == pickupManager) {
            return;
        }

        // Pickup ids are strings, unlike task ids, which are longs. The empty phase again marks a
        // failed read, so a missing id or phase ends the call.
        String pickupId = null;
        String phase = "";
        try {
            pickupId = args.getString(0);
            phase = args.getString(1);
        } catch (JSONException e) { }

        if ("".equals(phase)) {
            return;
        }

        GPickup pickup = pickupManager.findPickupById(pickupId);
        if (null == pickup) {
            return;
        }

        pickupManager.setPickupPhase(pickup, phase);
    }

    private synchronized void completePickup(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GPickupManager pickupManager = manager.getPickupManager();
        if (null == pickupManager) {
            return;
        }

        String pickupId = null;
        try {
            // A missing id leaves pickupId null, and findPickupById then decides whether anything
            // matches. Only a found pickup is completed.
            pickupId = args.getString(0);
        } catch (JSONException e) { }

        GPickup pickup = pickupManager.findPickupById(pickupId);
        if (null == pickup) {
            return;
        }

        pickupManager.completePickup(pickup);
    }

    private synchronized void claimPickup(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GPickupManager pickupManager = manager.getPickupManager();
        if (null == pickupManager) {
            return;
        }

        String pickupId = null;
        try {
            // Same lookup pattern as completePickup. Only a pickup that is found gets claimed.
            pickupId = args.getString(0);
        } catch (JSONException e) { }

        GPickup pickup = pickupManager.findPickupById(pickupId);
        if (null == pickup) {
            return;
        }

        pickupManager.claimPickup(pickup);
    }

    private synchronized void unclaimPickup(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GPickupManager pickupManager = manager.getPickupManager();
        if (null == pickupManager) {
            return;
        }

        String pickupId = null;
        try {
            // Same lookup pattern as completePickup. Only a pickup that is found gets unclaimed.
            pickupId = args.getString(0);
        } catch (JSONException e) { }

        GPickup pickup = pickupManager.findPickupById(pickupId);
        if (null == pickup) {
            return;
        }

        pickupManager.unclaimPickup(pickup);
    }

    private synchronized void sendMessageToPickup(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        String pickupId = null;
        String message = null;
        long posId = -1L;
        try {
            pickupId = args.getString(0);
            message = args.getString(1);
            // Same argument order and answers as sendMessageToTask, but with a string pickup id. A
            // missing third value leaves posId at -1.
            posId = args.getLong(2);
        } catch (JSONException e) { }

        if (null == message) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "failed"));
            return;
        }

        GPickup pickup = manager.getPickupManager().findPickupById(pickupId);
        if (null == pickup) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "failed"));
            return;
        }

        boolean result = manager.getPickupManager().sendMessage(pickup, message, posId);
        if (!result) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "failed"));
            return;
        }

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    private synchronized void markMessagesAsRead(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        String pickupId = null;
        try {
            pickupId = args.getString(0);
        } catch (JSONException e) { }

        // Works on a pickup's chat room. The task counterpart is markTaskMessagesAsRead. No result
        // is sent.
        GPickup pickup = manager.getPickupManager().findPickupById(pickupId);
        if (null == pickup) {
            return;
        }

        String chatRoomId = pickup.getChatRoomId();
        if (null == chatRoomId) {
            return;
        }

        GChatManager chatManager = manager.getBriroto().getChatManager();
        chatManager.setRoomAsRead(chatRoomId);
    }

    private synchronized void syncPickupsState(final JSONArray args, final CallbackContext callbackContext)
    {
        // Full pickup snapshot, encoded with the with_items setting and enriched with chat history
        // the same way tasks are. There is no travelMode field. The result has no pickups key when
        // the manager is not started or the list is null.
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GPrimitive prim = CoreFactory.createPrimitive(2);

        if (manager.isStarted()) {
            GArray<GPickup> pickups = manager.getPickupManager().getPickups();
            if (null != pickups) {
                GPrimitive pickupsObject = CoreFactory.createPrimitive(1);
                GPrimitive pickupSettings = CoreFactory.createPrimitive(2);
                pickupSettings.put("with_items", true);
                GChatManager chatManager = manager.getBriroto().getChatManager();

                for (GPickup pickup : pickups) {
                    GPrimitive pickupObject = commonObjToPrimitive(pickup, pickupSettings);

                    String chatRoomId = pickup.getChatRoomId();
                    if (chatRoomId != null) {
                        GChatRoom chatRoom = chatManager.getChatRoom(chatRoomId);
                        if (null != chatRoom) {
                            GArray<GChatMessage> messages = chatRoom.getChatMessages();

                            GPrimitive messagesObject = CoreFactory.createPrimitive(1);
                            for (GChatMessage message : messages) {
                                GPrimitive messageObject = commonObjToPrimitive(message);
                                messagesObject.put(messageObject);
                            }
                            pickupObject.put("chatMessages", messagesObject);
                            pickupObject.put("lastReadSequenceNumber", chatRoom.getLastReadSequenceNumber());
                        }
                    }

                    pickupsObject.put(pickupObject);
                }

                prim.put("pickups", pickupsObject);
            }
        }

        final String ret = CoreTools.primitiveToString(prim);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
    }

    private synchronized void syncPickupsStateLight(final JSONArray args, final CallbackContext callbackContext)
    {
        // Compact variant keyed by pickup id. Unlike tasks, every pickup is included: phase and
        // agentId always, and customerTicket only when present, encoded with truncate_locations
        // and ticket_light.
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GPrimitive prim = CoreFactory.createPrimitive(2);

        if (manager.isStarted()) {
            GArray<GPickup> pickups = manager.getPickupManager().getPickups();
            if (null != pickups) {
                // reading pickup data
                GPrimitive pickups_data = CoreFactory.createPrimitive(2);
                GPrimitive pickupSettings = CoreFactory.createPrimitive(2);
                pickupSettings.put("truncate_locations", true);
                pickupSettings.put("ticket_light", true);

                for (GPickup pickup : pickups) {
                    GPrimitive pickupData = CoreFactory.createPrimitive(2);
                    // phase
                    String pickupPhase = pickup.getPhase();
                    pickupData.put("phase", pickupPhase);
                    // agentId
                    long pickupAgentId = pickup.getAgentId();
                    pickupData.put("agentId", pickupAgentId);
                    // customerTicket
                    GTicket customerTicket = pickup.getCustomerTicket();
                    if (null != customerTicket) {
                        GPrimitive ticketObject = commonObjToPrimitive(customerTicket, pickupSettings);
                        pickupData.put("customerTicket", ticketObject);
                    }

                    pickups_data.put("" + pickup.getId(), pickupData);
                }

                prim.put("pickups_data", pickups_data);
            }
        }

        final String ret = CoreTools.primitiveToString(prim);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
    }

    private synchronized void syncPickup(final JSONArray args, final CallbackContext callbackContext)
    {
        // Returns a single pickup in the same encoding as the full snapshot, wrapped under
        // pickup_data. An unknown or unreadable id is answered with "failed".
        String pickupId = null;
        try {
            pickupId = args.getString(0);
        } catch (JSONException e) { }

        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GPickup pickup = manager.getPickupManager().findPickupById(pickupId);
        if (null == pickup) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "failed"));
            return;
        }

        GPrimitive prim = CoreFactory.createPrimitive(2);

        GPrimitive pickupSettings = CoreFactory.createPrimitive(2);
        pickupSettings.put("with_items", true);
        GPrimitive pickupObject = commonObjToPrimitive(pickup, pickupSettings);

        String chatRoomId = pickup.getChatRoomId();
        if (null != chatRoomId) {
            GChatManager chatManager = manager.getBriroto().getChatManager();
            GChatRoom chatRoom = chatManager.getChatRoom(chatRoomId);
            if (null != chatRoom) {
                GArray<GChatMessage> messages = chatRoom.getChatMessages();

                GPrimitive messagesObject = CoreFactory.createPrimitive(1);
                for (GChatMessage message : messages) {
                    GPrimitive messageObject = commonObjToPrimitive(message);
                    messagesObject.put(messageObject);
                }
                pickupObject.put("chatMessages", messagesObject);
                pickupObject.put("lastReadSequenceNumber", chatRoom.getLastReadSequenceNumber());
            }
        }

        prim.put("pickup_data", pickupObject);

        final String ret = CoreTools.primitiveToString(prim);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
    }

    private synchronized void startShift(final JSONArray args, final CallbackContext callbackContext)
    {
        // If the manager refuses the toggle at once, "failed" is sent and nothing is stored.
        // Otherwise the callback waits for shiftToggleCompleted, which fires on event bit 0x200
        // for success or 0x800 for failure.
        if (!ManagerWrapper.instance().manager().toggleOnShift(true)) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "failed"));
            return;
        }

        _callbacks.put(COMMAND_KEY_START_SHIFT, callbackContext);
    }

    private synchronized void completeShift(final JSONArray args, final CallbackContext callbackContext)
    {
        // Mirrors startShift. Event bit 0x400 reports success and 0x1000 reports failure.
        if (!ManagerWrapper.instance().manager().toggleOnShift(false)) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "failed"));
            return;
        }

        _callbacks.put(COMMAND_KEY_COMPLETE_SHIFT, callbackContext);
    }

    private synchronized void checkGoogleLocationAccuracy(final JSONArray args, final CallbackContext callbackContext)
    {
        // Hands the Cordova context and the callback to LocationAccuracyChecker. This method sends
        // no result itself.
        LocationAccuracyChecker.requestLocationAccuracy(this.cordova.getContext(), callbackContext);
    }

    private synchronized void checkIsNetworkConstrained(final JSONArray args, final CallbackContext callbackContext)
    {
        // TODO
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
    }

    private synchronized void checkCellularDataAvailable(final JSONArray args, final CallbackContext callbackContext)
    {
        // TODO
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
    }

    private synchronized void saveManualSortOrder(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        // Any read failure ends the loop, but whatever ids were collected are still saved. For
        // example, [5, "x", 7] saves just [5], and a missing first argument saves an empty list.
        GPrimitive taskIdList = CoreFactory.createPrimitive(1);
        try {
            JSONArray jsonIdList = args.getJSONArray(0);
            for (int i = 0; i < jsonIdList.length(); ++i) {
                taskIdList.put(jsonIdList.getLong(i));
            }
        } catch (JSONException e) { }

        manager.getTaskManager().saveManualSortOrder(taskIdList);
    }

    private synchronized void syncManualSortOrder(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        GPrimitive sortOrder = null;
        if (manager.isStarted()) {
            sortOrder = manager.getTaskManager().getManualSortOrder();
        }

        // When the manager is not started or has no stored order, an OK result with a null message
        // is sent. Otherwise the serialized order is sent.
        String sortOrderString = (sortOrder != null) ? CoreTools.primitiveToString(sortOrder) : null;
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, sortOrderString));
    }

    private synchronized void setAutoStartTasksAfterAutoCompletion(final JSONArray args, final CallbackContext callbackContext)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        boolean autoStart = false;
        // A missing argument passes false to the task manager.
        try { autoStart = (args.getBoolean(0)); } catch (JSONException e) { }

        manager.getTaskManager().setAutoStartTasksAfterAutoCompletion(autoStart);
    }


    //=========================================================================
    // Listeners
    //=========================================================================

    @Override
    public synchronized void eventsOccurred(GSource source, int listener, int events, Object obj0, Object obj1)
    {
        // Wraps every event as {listener, events, param1?, param2?}. A param key is added only
        // when its object is non-null and converts to a non-null primitive. The wrapped event is
        // broadcast first, then the bits are decoded to answer pending commands.
        GPrimitive prim = CoreFactory.createPrimitive(2);
        prim.put("listener", listener);
        prim.put("events", events);
        if (obj0 != null) {
            GPrimitive prim0 = commonObjToPrimitive(obj0);
            if (null != prim0) {
                prim.put("param1", prim0);
            }
        }
        if (obj1 != null) {
            GPrimitive prim1 = commonObjToPrimitive(obj1);
            if (null != prim1) {
                prim.put("param2", prim1);
            }
        }
        // Serialized once, so every listener callback receives the same string.
        final String ret = CoreTools.primitiveToString(prim);

        for (CallbackContext listener_callback : _listeners) {
            PluginResult pres = new PluginResult(PluginResult.Status.OK, ret);
            // keepCallback stops Cordova from releasing the JavaScript callback after this result,
            // so the same callback can receive later events.
            pres.setKeepCallback(true);
            listener_callback.sendPluginResult(pres);
        }

        // enRoute manager events
        if (1 == listener) {
            // Each bit is tested on its own, so one mask can trigger several routines in this
            // order. For example, events 0x14 (0x4 | 0x10) calls started and then synced.
            if ((events & 0x4) != 0) {
                this.started();
            }
            if ((events & 0x8) != 0) {
                this.stopped();
            }
            if ((events & 0x1) != 0) {
                // A null obj0 means success. Otherwise obj0 is cast to String and used as the
                // error reason.
                this.loginCompleted(obj0 == null, (String) obj0);
            }
            if ((events & 0x2) != 0) {
                this.logoutCompleted(true);
            }
            if ((events & 0x10) != 0) {
                this.synced();
            }
            if ((events & 0x200) != 0) {
                // The four shift bits map to (isStartShift, isSuccess): 0x200 gives (true, true),
                // 0x400 gives (false, true), 0x800 gives (true, false) and 0x1000 gives (false,
                // false).
                this.shiftToggleCompleted(true, true);
            }
            if ((events & 0x400) != 0) {
                this.shiftToggleCompleted(false, true);
            }
            if ((events & 0x800) != 0) {
                this.shiftToggleCompleted(true, false);
            }
            if ((events & 0x1000) != 0) {
                this.shiftToggleCompleted(false, false);
            }
        }
        // task manager events
        if (2 == listener) {
            if ((events & 0x1) != 0) {
                // Events from the second listener id. A non-null obj0 gives tasksChanged(false),
                // and a null obj0 gives tasksChanged(true).
                boolean isPeriodicReport = (obj0 != null);
                this.tasksChanged(!isPeriodicReport);
            }
        }
    }


    //=========================================================================
    // Event Routines
    //=========================================================================

    public void started()
    {
    }

    public void stopped()
    {
    }

    /**
     * Called both directly by the login handlers when validation fails and from eventsOccurred.
     * Login events with no stored callback are dropped. The callback is removed before it is
     * answered, so each login callback gets at most one result.
     */
    public void loginCompleted(boolean login_successful, String error_reason)
    {
        GEnRouteManager manager = ManagerWrapper.instance().manager();

        CallbackContext callbackContext = _callbacks.get(COMMAND_KEY_LOGIN);
        if (null == callbackContext) {
            return;
        }

        _callbacks.remove(COMMAND_KEY_LOGIN);
        callbackContext.sendPluginResult(login_successful ?
            new PluginResult(PluginResult.Status.OK) :
            new PluginResult(PluginResult.Status.ERROR, error_reason));
    }

    public void logoutCompleted(boolean logout_successful)
    {
        // Same take-then-answer pattern as loginCompleted, under the logout key.
        CallbackContext callbackContext = _callbacks.get(COMMAND_KEY_LOGOUT);
        if (null == callbackContext) {
            return;
        }

        _callbacks.remove(COMMAND_KEY_LOGOUT);
        callbackContext.sendPluginResult(logout_successful ?
            new PluginResult(PluginResult.Status.OK) :
            new PluginResult(PluginResult.Status.ERROR, "logout failed"));
    }

    public void tasksChanged(boolean isChanged)
    {
    }

    public void synced()
    {
        // Runs on every manager sync event (bit 0x10) and adds this plugin to each sub-manager
        // that exists at that moment. A sub-manager that is still null here is picked up on a
        // later sync.
        GTaskManager taskManager = ManagerWrapper.instance().manager().getTaskManager();
        if (taskManager != null) {
            taskManager.addListener(this);
        }

        GSessionManager sessionManager = ManagerWrapper.instance().manager().getSessionManager();
        if (sessionManager != null) {
            sessionManager.addListener(this);
        }

        GPickupManager pickupManager = ManagerWrapper.instance().manager().getPickupManager();
        if (pickupManager != null) {
            pickupManager.addListener(this);
        }
    }

    public void shiftToggleCompleted(boolean isStartShift, boolean isSuccess)
    {
        // Picks the key from the direction of the toggle. For example, (false, false) answers the
        // stored complete-shift callback with "failed". If nothing is stored, the event is
        // ignored.
        String key = isStartShift ? COMMAND_KEY_START_SHIFT : COMMAND_KEY_COMPLETE_SHIFT;

        CallbackContext callbackContext = _callbacks.get(key);
        if (null == callbackContext) {
            return;
        }

        _callbacks.remove(key);
        callbackContext.sendPluginResult(isSuccess ?
            new PluginResult(PluginResult.Status.OK) :
            new PluginResult(PluginResult.Status.ERROR, "failed"));
    }


    //=========================================================================
    // Helpers
    //=========================================================================

    public GPrimitive commonObjToPrimitive(Object obj) {
        // Convenience overload that encodes without any settings.
        return commonObjToPrimitive(obj, null);
    }

    public GPrimitive commonObjToPrimitive(Object obj, GPrimitive settings) {
        if (obj instanceof GVector) { // GVector<long>, somewhat annoying special case
            // A GVector whose elements are all Long becomes a plain array of longs. For example,
            // [3L, 4L] gives [3, 4], and an empty vector gives an empty array. Any element of
            // another type sends the whole vector to ObjectEncoder instead.
            boolean isVecOfLong = true;
            GPrimitive prim = CoreFactory.createPrimitive(1);
            for (Object element : (GVector) obj) {
                if (element instanceof Long) {
                    prim.put(((Long) element).longValue());
                } else {
                    isVecOfLong = false;
                }
            }
            if (isVecOfLong) { // return result
                return prim;
            }
        }
        // Every object that is not a GVector, and any GVector with a non-Long element, is encoded
        // by ObjectEncoder with the given settings.
        return ObjectEncoder.valueToPrimitive(obj, settings);
    }

    public void subscribeToListeners() {
        // Joins only the top-level manager. The task, session and pickup managers are joined later
        // in synced.
        ManagerWrapper.instance().manager().addListener(this);
    }

    public void unsubscribeFromListeners() {
        // Leaves the manager and each sub-manager that is non-null, mirroring everything start and
        // synced may have joined.
        GEnRouteManager manager = ManagerWrapper.instance().manager();
        manager.removeListener(this);
        GTaskManager taskManager = manager.getTaskManager();
        if (null != taskManager) {
            taskManager.removeListener(this);
        }
        GSessionManager sessionManager = manager.getSessionManager();
        if (null != sessionManager) {
            sessionManager.removeListener(this);
        }
        GPickupManager pickupManager = manager.getPickupManager();
        if (null != pickupManager) {
            pickupManager.removeListener(this);
        }
    }
}
