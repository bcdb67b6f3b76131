package com.briroto.android.hal;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.lib.json.JsonSerializer;
import com.briroto.android.ui.GNotificationProvider;
import com.briroto.android.ui.NotificationProvider;

import java.util.Enumeration;

/**
 * The library's own Android service. It keeps the process alive while the SDK runs, shows the
 * status-bar notifications through the notification provider, and carries out what those
 * notifications ask for. The running SDK instance is held in _briroto (set by the service
 * wrapper), which is also how push and geofence receivers reach it.
 *
 * A service started without an instance (the process was restarted by the system) announces
 * itself with the com.briroto.android.hal.service.STARTED broadcast, so the application can start
 * the SDK again.
 *
 * Notification intents carry a JSON object as their action: {"..._ACTION": "expire" | "clear" |
 * "request" | "chat", "tid": ticket id, "nid": notification id, "rid": chat room id, "mid":
 * chat message id}.
 */
public class BrirotoService extends Service
{
    public static final String ACTION_STARTED = "com.briroto.android.hal.service.STARTED";
    public static final String ACTION_CHAT_MESSAGE = "com.briroto.android.CHAT_MESSAGE";

    /**
     * The running instance, or null.
     */
    public static GBrirotoPrivate _briroto;

    private static boolean _xoaNotificationsEnabled = true;
    private static boolean _ongoingNotificationsInForeground = false;
    private static boolean _timeSynchronizationEnabled = true;

    /**
     * The provider of the running service, or null while no service runs.
     */
    private static GNotificationProvider _notificationProvider;
    private static boolean _providerStarted;

    private BroadcastReceiver _regionReceiver;

    //-----Settings---------------------------------------------------------------------------------

    public static void enableXoaNotifications(boolean enable)
    {
        _xoaNotificationsEnabled = enable;
    }

    public static boolean areXoaNotificationsEnabled()
    {
        return _xoaNotificationsEnabled;
    }

    public static boolean areOngoingNotificationsEnabledInForeground()
    {
        return _ongoingNotificationsInForeground;
    }

    public static boolean isTimeSynchronizationEnabled()
    {
        return _timeSynchronizationEnabled;
    }

    /**
     * Called once the instance is set: a service that is already running (from an earlier start)
     * attaches its notification provider to the new instance.
     */
    public static void initializeNotifications()
    {
        GBrirotoPrivate briroto = _briroto;
        if ((null == _notificationProvider) || (null == briroto) || (null == _running))
        {
            return;
        }
        if (_providerStarted)
        {
            _notificationProvider.serviceStopped();
        }
        _notificationProvider.serviceStarted(_running, briroto);
        _providerStarted = true;
    }

    //-----Intents for the notification provider----------------------------------------------------

    /**
     * The reply to a request received: a ticket is sent back to the requester.
     */
    public static Intent getServiceRequestIntent(Service service, GTicketPrivate ticket)
    {
        GPrimitive action = buildAction(Helpers.staticString("request"));
        action.put(Helpers.staticString("tid"), ticket.getId());
        return buildIntent(service, action);
    }

    /**
     * A tap on a chat notification: the notification goes and the application hears about the room.
     */
    public static Intent getServiceChatMessageIntent(Service service, String messageId, String roomId, int notificationId)
    {
        GPrimitive action = buildAction(Helpers.staticString("chat"));
        action.put(Helpers.staticString("mid"), messageId);
        action.put(Helpers.staticString("rid"), roomId);
        action.put(Helpers.staticString("nid"), notificationId);
        return buildIntent(service, action);
    }

    //-----Service----------------------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
        Debug.log(3, Helpers.staticString("[BrirotoService] Created"));
        _running = this;

        // Geofence events rebroadcast by ProximityReceiver go to the running instance.
        _regionReceiver = new RegionReceiver();
        registerReceiver(_regionReceiver, new IntentFilter(ProximityReceiver.ACTION_APP_REGION));

        _notificationProvider = new NotificationProvider();
        _providerStarted = false;
        GBrirotoPrivate briroto = _briroto;
        if (null != briroto)
        {
            _notificationProvider.serviceStarted(this, briroto);
            _providerStarted = true;
        }
        else
        {
            // Started by the system with no instance: let the application bring the SDK back.
            Intent started = new Intent(ACTION_STARTED);
            started.setPackage(getPackageName());
            sendBroadcast(started);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (null != intent)
        {
            try
            {
                handleAction(intent.getAction());
            }
            catch (Throwable t)
            {
                Debug.ex(t, false);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        Debug.log(3, Helpers.staticString("[BrirotoService] Destroyed"));
        if (_providerStarted)
        {
            _notificationProvider.serviceStopped();
        }
        _notificationProvider = null;
        _providerStarted = false;
        unregisterReceiver(_regionReceiver);
        _regionReceiver = null;
        _running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    //-----Internal---------------------------------------------------------------------------------

    private static BrirotoService _running;

    private static GPrimitive buildAction(String name)
    {
        GPrimitive action = CoreFactory.createPrimitive(2);
        action.put(Helpers.staticString("BRIROTO_ACTION"), name);
        return action;
    }

    private static Intent buildIntent(Service service, GPrimitive action)
    {
        return new Intent(service, BrirotoService.class).setAction(JsonSerializer.toString(action));
    }

    private void handleAction(String text)
    {
        if (Helpers.isEmpty(text) || ('{' != text.charAt(0)))
        {
            return;
        }
        GPrimitive action = JsonSerializer.toPrimitive(text);
        if (null == action)
        {
            return;
        }

        // The name of the action is the value of the one key that ends with "_ACTION".
        String name = null;
        Enumeration<String> keys = action.getKeys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            if (key.endsWith(Helpers.staticString("_ACTION")))
            {
                name = action.getString(key);
            }
        }
        String tid = action.getString(Helpers.staticString("tid"));
        String nid = Helpers.staticString("nid");
        if (action.hasKey(nid))
        {
            cancelNotification((int)action.getLong(nid));
        }

        GBrirotoPrivate briroto = _briroto;
        if (Helpers.safeEquals(name, Helpers.staticString("expire")))
        {
            // The arrival notification asks to end the ticket.
            GTicket ticket = (null == briroto) ? null : briroto.getHistoryManager().findTicketByTicketId(tid);
            if (null != ticket)
            {
                ticket.expire();
            }
        }
        else if (Helpers.safeEquals(name, Helpers.staticString("request")))
        {
            replyToRequest(briroto, tid);
        }
        else if (Helpers.safeEquals(name, Helpers.staticString("chat")))
        {
            Intent chat = new Intent(ACTION_CHAT_MESSAGE);
            chat.setPackage(getPackageName());
            chat.putExtra(Helpers.staticString("ROOM_ID"), action.getString(Helpers.staticString("rid")));
            chat.putExtra(Helpers.staticString("MESSAGE_ID"), action.getString(Helpers.staticString("mid")));
            sendBroadcast(chat);
        }
    }

    /**
     * Sends the requester a ticket of 15 minutes, addressed to the recipients of the request.
     */
    private static void replyToRequest(GBrirotoPrivate briroto, String tid)
    {
        if ((null == briroto) || !briroto.isStarted())
        {
            return;
        }
        // Tickets reached through an invite take its code as their id.
        GTicket request = briroto.getUserManager().findTicketByInviteCode(tid);
        if (null == request)
        {
            return;
        }
        GTicket reply = LibFactory.createTicket(15 * 60 * 1000L, null, null);
        int count = request.getInvites().length();
        for (int ii = 0; ii < count; ++ii)
        {
            GInvite invite = request.getInvites().at(ii);
            reply.addInvite(LibFactory.createInvite(invite.getType(), null, invite.getName(), invite.getAddress()));
        }
        briroto.sendTicket(reply);
    }

    private void cancelNotification(int notificationId)
    {
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != manager)
        {
            manager.cancel(notificationId);
        }
    }

    /**
     * Hands region events to the location manager of the running instance.
     */
    private static class RegionReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            GBrirotoPrivate briroto = _briroto;
            if (null != briroto)
            {
                ProximityReceiver.propagateGeofence(intent, briroto);
            }
        }
    }
}
