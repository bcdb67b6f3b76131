/*
 * Sends pushes to the app the way the server would, each a data value carrying a user id and a
 * partner id. The tests check what the client makes of them: listener results, shown
 * notifications, reloaded tasks, and a re-read organization config or agent profile. Messages for
 * another user or another partner are expected to produce nothing.
 */
package com.briroto.enroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.briroto.harness.EnRouteJobTest;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Messages the server sends to the agent's user as pushes become EnRoute notifications, refreshes and
 * reloads.
 */
public class UserMessageJobsTest extends EnRouteJobTest
{
    /** The server sends a data value to a user through the push service; the app hands it to the SDK. */
    private void userMessage(String userId, long partnerId, JSONObject value) throws Exception
    {
        // The message object travels as data.v, with t set to the current time. The payload is
        // sent as a string because Host copies each top-level key into the push Bundle as a
        // string.
        JSONObject payload = new JSONObject()
                .put("type", "n_data_value")
                .put("id", userId)
                .put("data", new JSONObject().put("t", System.currentTimeMillis()).put("pid", partnerId).put("n", "message").put("v", value));
        // Host's push command hands this to the app's FCMListenerService through
        // onMessageReceived, then runs the main looper.
        call("push " + new JSONObject().put("from", "YOUR_FCM_SENDER_ID").put("payload", payload.toString()));
    }

    private String aliceUser()
    {
        synchronized (server.state)
        {
            // The agent's username is used as the push's user id, so a message addressed with it
            // reaches the logged-in agent.
            return server.state.agents.get(7L).getAsJsonObject("briroto").get("username").getAsString();
        }
    }

    private StatusBarNotification[] shown()
    {
        return ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    @Test
    public void customMessagesBecomeNotificationsThatOpenTheirPickups() throws Exception
    {
        String events = login("alice", "alice-pass");
        // Nothing is sent until the listener has given its events 16 result after login.
        awaitFrom(0, events, 20, q("{'events':16,"));

        userMessage(aliceUser(), 2152, new JSONObject().put("name", "custom_message").put("message", "Customer is waiting").put("pickup_id", "p1"));
        awaitFrom(0, events, 5, q("{'events':32,'listener':1,"), q("'message':'Customer is waiting'"));
        userMessage(aliceUser(), 2152, new JSONObject().put("name", "custom_message").put("message", "Another customer").put("pickup_id", "p2"));
        awaitFrom(0, events, 5, q("{'events':32,'listener':1,"), q("'message':'Another customer'"));

        // one notification each, and each opens its own pickup
        StatusBarNotification[] shown = shown();
        // Two different pickups give two notifications rather than one replacing the other.
        assertEquals(2, shown.length);
        for (StatusBarNotification n : shown)
        {
            Notification notification = n.getNotification();
            assertEquals("briroto_enroute_channel", notification.getChannelId());
            assertEquals("Briroto EnRoute", notification.extras.getString(Notification.EXTRA_TITLE));
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals("com.briroto.notifications.BrirotoNotificationHandlerActivity", tap.getComponent().getClassName());
            String text = notification.extras.getString(Notification.EXTRA_TEXT);
            // The test relies on no particular order among the active notifications, so each one
            // is matched to its pickup by its text: Customer is waiting must open p1, and the
            // other must open p2.
            assertEquals(text.equals("Customer is waiting") ? "p1" : "p2", tap.getStringExtra("PICKUP_ID"));
        }
    }

    @Test
    public void messagesAreSortedByPartnerUserAndName() throws Exception
    {
        String events = login("alice", "alice-pass");
        awaitFrom(0, events, 20, q("{'events':16,"));
        // The first task list is also awaited here, so any reload seen after a later mark was
        // caused by a message.
        awaitFrom(0, events, 20, q("{'events':1,'listener':2}"));

        // another partner's message, or a message to another user, is dropped
        int mark = mark();
        // These use partner 77 instead of 2152, and a user id other than alice's, so both messages
        // should be dropped.
        userMessage(aliceUser(), 77, new JSONObject().put("name", "custom_message").put("message", "not ours"));
        userMessage("u-someone-else", 2152, new JSONObject().put("name", "custom_message").put("message", "not mine"));
        // a bare refresh reloads the tasks and shows nothing
        userMessage(aliceUser(), 2152, new JSONObject().put("name", "refresh"));
        awaitFrom(mark, events, 10, q("{'events':1,'listener':2}"));
        // The extra half second lets any result from the dropped messages arrive before the checks
        // that none did.
        host.waitSeconds(0.5);
        assertFalse(seen(mark, events, q("{'events':32,")));
        assertEquals(0, shown().length);

        // a task given to the agent reloads the tasks and tells the agent
        mark = mark();
        userMessage(aliceUser(), 2152, new JSONObject().put("name", "task_assigned").put("message", "New task for you"));
        awaitFrom(mark, events, 10, q("{'events':1,'listener':2}"));
        awaitFrom(mark, events, 5, q("{'events':32,'listener':1,"), q("'message':'New task for you'"));
        assertEquals(1, shown().length);

        // the organization's config changed on the server: it is read again
        synchronized (server.state)
        {
            server.state.org.getAsJsonObject("config").getAsJsonObject("shifts").addProperty("enabled", false);
        }
        mark = mark();
        userMessage(aliceUser(), 2152, new JSONObject().put("name", "org_config_modified"));
        awaitFrom(mark, events, 10, q("{'events':128,'listener':1"));
        // With shifts off in the re-read config the start is refused; only the status prefix is
        // checked.
        host.await(call("EnRoutePlugin startShift []"), "Error keep=false", 5);

        // the agent's profile changed on the server: it is read again
        synchronized (server.state)
        {
            server.state.agents.get(7L).addProperty("display_name", "Ali");
        }
        mark = mark();
        userMessage(aliceUser(), 2152, new JSONObject().put("name", "agent_profile_modified"));
        awaitFrom(mark, events, 10, q("{'events':256,'listener':1"));
        String state = host.await(call("EnRoutePlugin syncAccountState []"), "OK", 5);
        // The new display_name shows up as displayName in the account state once the profile has
        // been read again.
        assertTrue(state, state.contains(q("'displayName':'Ali'")));
    }
}
