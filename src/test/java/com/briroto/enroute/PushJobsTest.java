package com.briroto.enroute;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.briroto.enroute.hybrid.android.ManagerWrapper;
import com.briroto.harness.HostTest;
import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * The device token follows the account, and pushes reach the manager, also while it is stopped.
 */
public class PushJobsTest extends HostTest
{
    private static final String SENDER = "YOUR_FCM_SENDER_ID";

    /** A push message line for the host: the SDK's payload under "payload", from the given sender. */
    private static String push(String from, String payload)
    {
        JsonObject data = new JsonObject();
        data.addProperty("from", from);
        data.addProperty("payload", payload);
        return "push " + data;
    }

    private boolean waitFor(java.util.function.BooleanSupplier condition, double seconds) throws Exception
    {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            host.waitSeconds(0.05);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void deviceTokenFollowsTheAccount() throws Exception
    {
        // a token given before login is kept and registered once the platform runs
        call("EnRoutePlugin registerDeviceToken [\"fcm-token-1\",\"google\"]");
        String listener = login("alice", "alice-pass");
        host.await(listener, "{\\\"events\\\":16,", 20);
        JsonObject devices = server.state.coreUserFor(server.state.agents.get(7L)).getAsJsonObject("$devices");
        assertTrue(devices.toString(), waitFor(() -> devices.has("google") && "fcm-token-1".equals(devices.get("google").getAsString()), 10));

        // logout waits until the token is unregistered, then completes
        host.await(call("EnRoutePlugin logout []"), "OK", 10);
        host.await(listener, "{\\\"events\\\":2,\\\"listener\\\":1,\\\"param1\\\":1}", 5);
        assertFalse(devices.toString(), devices.has("google"));
    }

    @Test
    public void pushesReachTheManager() throws Exception
    {
        String listener = login("alice", "alice-pass");
        host.await(listener, "{\\\"events\\\":1,\\\"listener\\\":2}", 20);
        host.waitSeconds(1);
        server.state.tasks.get(42L).addProperty("description", "Call on arrival");
        String refresh = "{\"type\":\"n_refresh\",\"flags\":\"history\"}";

        // only the SDK's sender is heard
        call(push("other-sender", refresh));
        host.waitSeconds(1.5);
        assertFalse(host.await(call("EnRoutePlugin syncTasksState []"), "OK", 5).contains("Call on arrival"));

        // a history refresh push refreshes the tasks
        call(push(SENDER, refresh));
        assertTrue(waitFor(() -> {
            try
            {
                return host.await(call("EnRoutePlugin syncTasksState []"), "OK", 5).contains("Call on arrival");
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }, 10));
    }

    @Test
    public void pushWhileStoppedStartsTheManager() throws Exception
    {
        String listener = login("alice", "alice-pass");
        host.await(listener, "{\\\"events\\\":16,", 20);
        String self = server.state.agents.get(7L).getAsJsonObject("briroto").get("username").getAsString();
        call("EnRoutePlugin stop []");
        host.await(listener, "{\\\"events\\\":8,", 5);
        // the app sets its host when the process starts
        call("EnRoutePlugin setBaseUrl [\"${host}\"]");

        // with no SDK running, the push is handed to the app's receiver, which starts the manager with the stored
        // token and passes the payload on once it has synced: here a message for the agent, shown as a notification
        JsonObject value = new JsonObject();
        value.addProperty("name", "custom_message");
        value.addProperty("message", "Depot closes at six");
        JsonObject data = new JsonObject();
        data.addProperty("t", System.currentTimeMillis());
        data.addProperty("pid", 2152);
        data.addProperty("n", "message");
        data.add("v", value);
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "n_data_value");
        payload.addProperty("id", self);
        payload.add("data", data);
        call(push(SENDER, payload.toString()));

        NotificationManager notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications())
            {
                if ("Depot closes at six".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                    return true;
            }
            return false;
        }, 20));
        assertTrue(ManagerWrapper.instance().manager().isStarted());
    }
}
