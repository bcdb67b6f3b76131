/*
 * Logs an SDK in under Robolectric, starts the service that the SDK asked the system for, and
 * checks the notifications that service posts. Each test begins with loginAndRunService, which
 * stores the listener handle and the ServiceController that the @After method destroys. shown
 * polls the notification manager for a channel until a deadline, so checks tolerate posting that
 * happens on other threads. The tests cover the ongoing notification across foreground and
 * background switches and lost connections, a chat message and its tap, and server tray messages
 * with their taps and swipes.
 */
package com.briroto.android.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.R;
import com.briroto.enroute.hybrid.android.ManagerWrapper;
import com.briroto.harness.HostTest;
import com.briroto.notifications.BrirotoNotificationHandlerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.net.ProxySelector;

/**
 * The SDK's own service and its status-bar notifications, as the system runs the service the SDK asks for.
 */
public class BackgroundServiceJobsTest extends HostTest
{
    private final Application _app = RuntimeEnvironment.getApplication();
    /**
     * Handle returned by login; host.await reads the SDK's event text through it.
     */
    private String _listener;
    private ServiceController<BrirotoService> _service;

    @After
    public void stopService()
    {
        // the system ends the service when the SDK stops
        if (null != _service)
            _service.destroy();
    }

    private ServiceController<BrirotoService> loginAndRunService() throws Exception
    {
        // Both location permissions are granted before login, so the SDK starts with them in
        // place.
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        _listener = login("alice", "alice-pass");
        // Blocks up to 20 seconds until the listener's output holds this fragment, written with
        // its backslash escapes as they appear in that output.
        host.await(_listener, "{\\\"events\\\":16,", 20);
        // the SDK asked the system for its service; the system starts it
        Intent asked = shadowOf(_app).getNextStartedService();
        // If the SDK started no service, asked is null and this line throws rather than failing
        // the assertion.
        assertEquals(BrirotoService.class.getName(), asked.getComponent().getClassName());
        // create and then startCommand with flags 0 and start id 1 repeat the system's own calls;
        // later deliveries to the same service use start ids 2 and 3.
        _service = Robolectric.buildService(BrirotoService.class, asked).create().startCommand(0, 1);
        // Runs the work the service posted, so its startup is done before the test goes on.
        host.idle();
        return _service;
    }

    private StatusBarNotification shown(String channel, double seconds) throws InterruptedException
    {
        NotificationManager manager = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With seconds 0 the deadline is already now, yet the do loop still scans once, so
        // shown(channel, 0) is a single check and 0.5 keeps checking for half a second.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do
        {
            for (StatusBarNotification n : manager.getActiveNotifications())
            {
                if (channel.equals(n.getNotification().getChannelId()))
                    return n;
            }
            // Waiting 0.1 s between scans lets the host run posted work before the next look.
            host.waitSeconds(0.1);
        }
        while (System.currentTimeMillis() < end);
        // Null means no notification on that channel appeared before the deadline.
        return null;
    }

    @Test
    public void sharingInTheBackgroundKeepsTheServiceInTheForeground() throws Exception
    {
        ServiceController<BrirotoService> service = loginAndRunService();
        NotificationManager manager = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
        // All three channels exist once the service runs, before anything is posted on them.
        assertNotNull(manager.getNotificationChannel("briroto_channel"));
        assertNotNull(manager.getNotificationChannel("briroto_message_channel"));
        assertNotNull(manager.getNotificationChannel("briroto_user_msg_channel"));

        // sharing while the app is in the foreground shows nothing ongoing
        call("EnRoutePlugin setActive [true]");
        call("EnRoutePlugin startTask [42]");
        // Waits for the listener text that follows starting task 42, so the share is running
        // before the check below.
        host.await(_listener, "{\\\"events\\\":64,\\\"listener\\\":2", 20);
        // Half a second of checks with no ongoing notification while the app is active.
        assertNull(shown("briroto_channel", 0.5));

        // in the background the share is announced with its remaining time, and the service runs in the foreground
        call("EnRoutePlugin setActive [false]");
        StatusBarNotification ongoing = shown("briroto_channel", 5);
        assertNotNull(ongoing);
        Notification notification = ongoing.getNotification();
        // The ongoing flag keeps the notification from being swiped away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The shown notification's id is the one passed to startForeground, so the service runs in
        // the foreground with it.
        assertEquals(ongoing.getId(), shadowOf(service.get()).getLastForegroundNotificationId());

        // with the server out of reach (every connection goes to a closed port), the fourth failed batch in a row
        // turns it into a network warning
        GBriroto core = ManagerWrapper.instance().manager().getBriroto();
        String warning = _app.getString(R.string.no_network_connection);
        // The default selector is process-wide; it is kept here and restored in finally so later
        // connections and tests are not sent to the closed port.
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("localhost", 1)));
        try
        {
            // At most 50 rounds of about 0.2 s each; the loop stops once the ongoing
            // notification's text is the warning, and each check assumes the notification is still
            // shown, or getNotification is called on null.
            for (int ii = 0; ii < 50 && !warning.equals(shown("briroto_channel", 0).getNotification().extras.getString(Notification.EXTRA_TEXT)); ++ii)
            {
                // Each refresh starts a batch that cannot connect and so counts as one failure.
                core.getHistoryManager().refresh();
                host.waitSeconds(0.2);
            }
        }
        finally
        {
            ProxySelector.setDefault(direct);
        }
        // Checked again after the loop, since the loop may also end by running out of rounds.
        assertEquals(warning, shown("briroto_channel", 0).getNotification().extras.getString(Notification.EXTRA_TEXT));

        // back in the foreground it goes again
        call("EnRoutePlugin setActive [true]");
        host.waitSeconds(0.5);
        // The ongoing notification is gone, and the shadow records that the service left the
        // foreground.
        assertNull(shown("briroto_channel", 0));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void chatMessageNotificationTapReachesTheApp() throws Exception
    {
        ServiceController<BrirotoService> service = loginAndRunService();
        // taps is a second handle whose output gets each notification tap as JSON text.
        String taps = call("BrirotoNotificationsPlugin subscribeToNotifications []");

        // the customer writes in the chat of task 42 once the SDK listens on its push channel
        for (int ii = 0; ii < 100 && !server.subscribed("1002"); ++ii)
            host.waitSeconds(0.1);
        // server.state is shared with the server's threads, so it is changed only under its lock.
        synchronized (server.state)
        {
            server.state.postMessage("1002", "Carol", "Where are you?", false, null);
        }
        // Up to ten seconds for the SDK to receive the message and post it on the message channel.
        StatusBarNotification chat = shown("briroto_message_channel", 10);
        assertNotNull(chat);

        // the tap goes to the service, which drops the notification and tells the app about the room
        Intent tap = shadowOf(chat.getNotification().contentIntent).getSavedIntent();
        // The saved intent of the content PendingIntent goes to the running service as start id 2,
        // as a tap would send it.
        service.withIntent(tap).startCommand(0, 2);
        host.idle();
        // The app hears the tap as the room id with type chat.
        host.await(taps, "{\"id\":\"1002\",\"type\":\"chat\"}", 5);
        assertNull(shown("briroto_message_channel", 0));
    }

    @Test
    public void trayMessagesFromTheServerOpenTheirItems() throws Exception
    {
        ServiceController<BrirotoService> service = loginAndRunService();
        String taps = call("BrirotoNotificationsPlugin subscribeToNotifications []");

        // the server sends the agent's user two messages meant for the tray, a pickup, then a task
        String user;
        synchronized (server.state)
        {
            // The username of the agent stored under key 7 is the id the push is addressed to.
            user = server.state.agents.get(7L).getAsJsonObject("briroto").get("username").getAsString();
        }
        // A data push whose v object is a visible_tray_notification; pickup_id here, and task_id
        // in the second push, decide what a tap opens.
        JSONObject payload = new JSONObject().put("type", "n_data_value").put("id", user)
                .put("data", new JSONObject().put("t", System.currentTimeMillis()).put("pid", 2152).put("n", "message")
                        .put("v", new JSONObject().put("name", "visible_tray_notification").put("content", "Customer at door 2").put("pickup_id", "p1")));
        // The payload goes as a string, with the sender under from, through the host's push
        // command.
        call("push " + new JSONObject().put("from", "YOUR_FCM_SENDER_ID").put("payload", payload.toString()));
        StatusBarNotification tray = shown("briroto_user_msg_channel", 5);
        assertNotNull(tray);
        Notification pickup = tray.getNotification();
        // The same payload is reused with only v replaced, so the second push differs in content
        // and task_id.
        payload.getJSONObject("data").put("v", new JSONObject().put("name", "visible_tray_notification").put("content", "Load at dock 3").put("task_id", 42));
        call("push " + new JSONObject().put("from", "YOUR_FCM_SENDER_ID").put("payload", payload.toString()));
        Notification notification = null;
        // Found by its text, not its channel, since the pickup message shares the channel; up to
        // 50 checks 0.1 s apart.
        for (int ii = 0; ii < 50 && null == notification; ++ii)
        {
            host.waitSeconds(0.1);
            for (StatusBarNotification n : ((NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
            {
                if ("Load at dock 3".equals(n.getNotification().extras.getString(Notification.EXTRA_TEXT)))
                    notification = n.getNotification();
            }
        }
        assertNotNull(notification);
        assertEquals("briroto_user_msg_channel", notification.getChannelId());
        // Both the channel and the title are fixed for tray messages.
        assertEquals("Briroto EnRoute", notification.extras.getString(Notification.EXTRA_TITLE));

        // each tap opens the app on its own item
        Robolectric.buildActivity(BrirotoNotificationHandlerActivity.class, shadowOf(pickup.contentIntent).getSavedIntent()).setup();
        host.idle();
        // The pickup tap reaches the app as id p1 with type pickup.
        host.await(taps, "{\"id\":\"p1\",\"type\":\"pickup\"}", 5);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(BrirotoNotificationHandlerActivity.class, tap).setup();
        host.idle();
        // The task tap reaches the app as the task id, as a string, with type task.
        host.await(taps, "{\"id\":\"42\",\"type\":\"task\"}", 5);

        // swiping them away tells the service, which lets them go
        service.withIntent(shadowOf(pickup.deleteIntent).getSavedIntent()).startCommand(0, 2);
        // Each delete intent goes to the service with its own start id, 2 and then 3; after both,
        // nothing is left on the channel.
        service.withIntent(shadowOf(notification.deleteIntent).getSavedIntent()).startCommand(0, 3);
        assertNull(shown("briroto_user_msg_channel", 0));
    }
}
