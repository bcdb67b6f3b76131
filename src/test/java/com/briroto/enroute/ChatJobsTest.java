/*
 * Exercises chat through the plug-in calls: sending to a task or pickup, messages posted on the
 * stub server coming in over the push channel, read positions, and what survives a stop and start.
 * Each test sends or posts, then reads the result back through the sync calls; syncUntil repeats a
 * sync until its predicate holds, since a sent message shows up in the state some time later. The
 * helpers at the end read the JSON the plug-in returns (chat, task) and the stub server's rooms
 * (room, messages). chat gives an empty array for a missing owner or list, so a predicate can call
 * length() before the data has arrived.
 */
package com.briroto.enroute;

import static org.junit.Assert.assertEquals;

import com.briroto.harness.EnRouteJobTest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Task and pickup chat through the plug-in, and the chat core under it (rooms, read
 * positions, the push channel, predefined messages), against the server replacement and its Pusher stand-in.
 */
public class ChatJobsTest extends EnRouteJobTest
{
    @Test
    public void taskChatGoesOutAndComesIn() throws Exception
    {
        String events = loginWithTasks("alice", "alice-pass");
        // The room is named by the task's chat_channel on the server.
        String room = room(server.state.tasks.get(42L));

        host.await(call("EnRoutePlugin sendMessageToTask [42, \"On my way\", 1]"), "OK keep=false", 5);
        syncUntil("EnRoutePlugin syncTasksState []", 10, state -> chat(task(state, 42)).length() == 1);
        JsonObject sent;
        // The stub server writes the room's messages from its own side, so they are read under its
        // state lock.
        synchronized (server.state)
        {
            sent = messages(room).get(0).getAsJsonObject();
        }
        assertEquals("Alice Driver", sent.get("author").getAsString());
        assertEquals(true, sent.get("is_agent").getAsBoolean());

        // the customer answers: the message comes in over the push channel
        waitFor("the push channel subscribed to the room", 10, () -> server.subscribed(room));
        // Taken before posting, so awaitFrom looks only at results that came after it.
        int mark = mark();
        synchronized (server.state)
        {
            server.state.postMessage(room, "Carol", "Thanks", false, null);
        }
        // Both fragments must appear in one result: event 32768 on listener 2, carrying task 42.
        awaitFrom(mark, events, 10, q("{'events':32768,'listener':2,"), q("'id':42,"));
        JSONObject task = task(body(host.await(call("EnRoutePlugin syncTasksState []"), "OK", 5)), 42);
        // the push copy of the agent's own message is not added twice; sending marked the room read
        assertEquals(2, chat(task).length());
        assertEquals("Thanks", chat(task).getJSONObject(1).getString("contents"));
        // The agent's own message is sequence 1 and sending marked it read; Carol's is sequence 2
        // and stays unread until markTaskMessagesAsRead, which moves the position to 2.
        assertEquals(1, task.getLong("lastReadSequenceNumber"));
        call("EnRoutePlugin markTaskMessagesAsRead [42]");
        task = task(body(host.await(call("EnRoutePlugin syncTasksState []"), "OK", 5)), 42);
        assertEquals(2, task.getLong("lastReadSequenceNumber"));

        // no message, or no such task: refused
        host.await(call("EnRoutePlugin sendMessageToTask [42]"), "Error keep=false \"failed\"", 5);
        host.await(call("EnRoutePlugin sendMessageToTask [999, \"Hello\"]"), "Error keep=false \"failed\"", 5);
    }

    @Test
    public void pickupChatRunsInChatPhasesOnly() throws Exception
    {
        // Pickups are switched on in the organization's config before login, and the event 1 on
        // listener 8 is awaited before any pickup call.
        server.state.org.getAsJsonObject("config").getAsJsonObject("pickups").addProperty("enabled", true);
        String events = login("alice", "alice-pass");
        awaitFrom(0, events, 20, q("{'events':1,'listener':8}"));
        String room = room(server.state.pickups.get("p1"));

        host.await(call("EnRoutePlugin sendMessageToPickup [\"p1\", \"Ready at bay 2\"]"), "OK keep=false", 5);
        // p2 is in a phase without chat
        host.await(call("EnRoutePlugin sendMessageToPickup [\"p2\", \"Hello\"]"), "Error keep=false \"failed\"", 5);
        // p9 is not a pickup on the server.
        host.await(call("EnRoutePlugin sendMessageToPickup [\"p9\", \"Hello\"]"), "Error keep=false \"failed\"", 5);
        // syncPickup answers with the pickup under pickup_data.
        syncUntil("EnRoutePlugin syncPickup [\"p1\"]", 10, state -> chat(state.optJSONObject("pickup_data")).length() == 1);

        waitFor("the push channel subscribed to the room", 10, () -> server.subscribed(room));
        int mark = mark();
        synchronized (server.state)
        {
            server.state.postMessage(room, "Carol", "Parked", false, null);
        }
        awaitFrom(mark, events, 10, q("{'events':8192,'listener':8,"), q("'id':'p1',"));
        JSONObject pickup = body(host.await(call("EnRoutePlugin syncPickup [\"p1\"]"), "OK", 5)).getJSONObject("pickup_data");
        assertEquals(2, chat(pickup).length());
        assertEquals(1, pickup.getLong("lastReadSequenceNumber"));
        call("EnRoutePlugin markMessagesAsRead [\"p1\"]");
        pickup = body(host.await(call("EnRoutePlugin syncPickup [\"p1\"]"), "OK", 5)).getJSONObject("pickup_data");
        assertEquals(2, pickup.getLong("lastReadSequenceNumber"));
        synchronized (server.state)
        {
            // Two on the server: the agent's message and Carol's; the push copy did not add a
            // third.
            assertEquals(2, messages(room).size());
        }
    }

    @Test
    public void readPositionsOutliveARestartAndMissedMessagesAreFetched() throws Exception
    {
        String events = loginWithTasks("alice", "alice-pass");
        // the organization's predefined messages are fetched from the chat server at start
        JSONObject org = body(host.await(call("EnRoutePlugin syncAccountState []"), "OK", 5)).getJSONObject("loggedInOrg");
        // Index 1 of the predefined list, read from the logged-in organization in the account
        // state.
        assertEquals("I have arrived", org.getJSONArray("predefinedMessages").getJSONObject(1).getString("message"));

        String room = room(server.state.tasks.get(42L));
        waitFor("the push channel subscribed to the room", 10, () -> server.subscribed(room));
        int mark = mark();
        synchronized (server.state)
        {
            server.state.postMessage(room, "Carol", "One", false, null);
        }
        awaitFrom(mark, events, 10, q("{'events':32768,'listener':2,"), q("'id':42,"));
        // Only "One" has arrived, so the read position becomes 1.
        call("EnRoutePlugin markTaskMessagesAsRead [42]");

        call("EnRoutePlugin stop []");
        synchronized (server.state)
        {
            // Posted while stopped, so "Two" (sequence 2) cannot come in over push and has to be
            // fetched after the restart.
            server.state.postMessage(room, "Carol", "Two", false, null);
        }
        mark = mark();
        // The restart repeats the base URL and the authentication mode before start.
        call("EnRoutePlugin setBaseUrl [\"${host}\"]");
        call("EnRoutePlugin setAuthenticationMode [1]");
        call("EnRoutePlugin start []");
        awaitFrom(mark, events, 20, q("{'events':16,'listener':1}"));
        JSONObject task = task(syncUntil("EnRoutePlugin syncTasksState []", 20, state -> chat(task(state, 42)).length() == 2), 42);
        // Still 1 after the restart: the read position kept, while the missed message is in the
        // chat.
        assertEquals(1, task.getLong("lastReadSequenceNumber"));
    }

    private static JSONArray chat(JSONObject owner)
    {
        // Null-safe on the owner and on the list, so an absent task or pickup counts as no
        // messages.
        JSONArray messages = (null == owner) ? null : owner.optJSONArray("chatMessages");
        return (null == messages) ? new JSONArray() : messages;
    }

    private static String room(JsonObject owner)
    {
        return owner.get("chat_channel").getAsString();
    }

    /**
     * The returned array is the server's own, so callers read it with server.state locked.
     */
    private JsonArray messages(String room)
    {
        return server.state.room(room).getAsJsonArray("messages");
    }

    private static JSONObject task(JSONObject state, long id)
    {
        // Linear search; null when there is no tasks array or no match; a task without an id reads
        // as 0.
        JSONArray tasks = state.optJSONArray("tasks");
        for (int i = 0; null != tasks && i < tasks.length(); i++)
        {
            if (tasks.optJSONObject(i).optLong("id") == id)
            {
                return tasks.optJSONObject(i);
            }
        }
        return null;
    }
}
