package com.briroto.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.briroto.enroute.hybrid.android.NotificationService;
import com.briroto.harness.HostTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Taps on notifications reach the JavaScript that subscribed, whether they come through the handler
 * activity or a broadcast, and whether the page listens yet or not.
 */
public class NotificationTapJobsTest extends HostTest
{
    private final Application _app = RuntimeEnvironment.getApplication();

    private boolean delivered(String callbackId, String json)
    {
        synchronized (host)
        {
            return host.results.stream().anyMatch(line -> line.startsWith("result " + callbackId + " OK keep=true " + json));
        }
    }

    @Test
    public void tapsReachTheSubscribedPage() throws Exception
    {
        String taps = call("BrirotoNotificationsPlugin subscribeToNotifications []");

        call("activity com.briroto.notifications.BrirotoNotificationHandlerActivity {\"PICKUP_ID\":\"p1\"}");
        host.await(taps, "{\"id\":\"p1\",\"type\":\"pickup\"}", 5);
        call("activity com.briroto.notifications.BrirotoNotificationHandlerActivity {\"TASK_ID\":42,\"TYPE\":\"new_message\"}");
        host.await(taps, "{\"id\":\"42\",\"type\":\"new_message\"}", 5);
        call("activity com.briroto.notifications.BrirotoNotificationHandlerActivity {\"ROOM_ID\":\"1002\"}");
        host.await(taps, "{\"id\":\"1002\",\"type\":\"chat\"}", 5);
        call("broadcast com.briroto.android.USER_VISIBLE {\"TASK_ID\":43}");
        host.await(taps, "{\"id\":\"43\",\"type\":\"task\"}", 5);
        call("broadcast com.briroto.android.CARD_MESSAGE {\"MESSAGE_ID\":\"m7\",\"PICKUP_ID\":\"p2\"}");
        host.await(taps, "{\"id\":\"m7\",\"type\":\"message\"}", 5);
        // each tap also brings the app to the front
        Intent front = shadowOf(_app).getNextStartedActivity();
        assertEquals(host.activity.getClass().getName(), front.getComponent().getClassName());
    }

    @Test
    public void tapsFollowTheirPrecedenceAndWaitForThePage() throws Exception
    {
        // a task id wins over a pickup id; a tap without anything known brings the app up and sends nothing
        String taps = call("BrirotoNotificationsPlugin subscribeToNotifications []");
        call("activity com.briroto.notifications.BrirotoNotificationHandlerActivity {\"TASK_ID\":42,\"PICKUP_ID\":\"p1\"}");
        host.await(taps, "{\"id\":\"42\",\"type\":\"task\"}", 5);
        call("activity com.briroto.notifications.BrirotoNotificationHandlerActivity {\"TYPE\":\"task\"}");
        call("broadcast com.briroto.android.CARD_MESSAGE");
        assertEquals(1, host.results.size());

        // the page is gone (the plug-ins are torn down): the tap waits, and goes to the page that subscribes next
        host.pluginManager.onDestroy();
        call("broadcast com.briroto.android.CHAT_MESSAGE {\"ROOM_ID\":\"1003\"}");
        assertFalse(delivered(taps, "{\"id\":\"1003\""));
        host.pluginManager.init();
        String later = call("BrirotoNotificationsPlugin subscribeToNotifications []");
        host.await(later, "{\"id\":\"1003\",\"type\":\"chat\"}", 5);

        // a pickup notification action sent to the notification service comes back as an in-app broadcast
        Intent action = new Intent(_app, NotificationService.class)
                .setAction("{\"BRIROTO_ACTION\":\"pickup_notification\",\"nid\":5}")
                .putExtra("PICKUP_ID", "p2");
        Robolectric.buildService(NotificationService.class, action).create().startCommand(0, 1);
        Intent broadcast = shadowOf(_app).getBroadcastIntents().stream()
                .filter(i -> NotificationService.PICKUP_NOTIFICATION_ACTION.equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(broadcast);
        assertEquals("p2", broadcast.getStringExtra("PICKUP_ID"));
        assertEquals(_app.getPackageName(), broadcast.getPackage());
    }
}
