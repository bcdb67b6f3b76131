package com.briroto.enroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briroto.harness.EnRouteJobTest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A multi-stop session, driven through the plug-in against a session-mode organization (seed session 5:
 * tasks 42 then 43).
 */
public class SessionJobsTest extends EnRouteJobTest
{
    /** Turns session mode on in the organization's config, before the agent logs in. */
    private void sessionMode(String key, long value)
    {
        JsonObject sessions = server.state.org.getAsJsonObject("config").getAsJsonObject("sessions");
        sessions.addProperty("enabled", true);
        if (null != key)
        {
            sessions.addProperty(key, value);
        }
    }

    private String loginWithSessions() throws Exception
    {
        String listener = login("alice", "alice-pass");
        awaitFrom(0, listener, 20, q("{'events':1,'listener':4}"));
        return listener;
    }

    @Test
    public void sessionRunsStopByStopToCompletion() throws Exception
    {
        sessionMode(null, 0);
        String listener = loginWithSessions();
        JSONObject state = body(host.await(call("EnRoutePlugin syncSessionsState []"), "OK", 5));
        assertEquals(5, state.getJSONArray("sessions").getJSONObject(0).getLong("id"));
        assertEquals(1, state.getJSONArray("sessions").getJSONObject(0).getInt("state"));

        // leaving the base starts the session and, on the server, its tasks
        int mark = mark();
        call("EnRoutePlugin startSession [5]");
        awaitFrom(mark, listener, 20, q("{'events':2,'listener':4"));
        waitFor("both stops started", 10, () -> server.state.operations.size() == 2);
        syncUntil("EnRoutePlugin syncSessionsStateLight []", 10, s -> s.toString().contains("\"phase\":\"new\""));

        // first stop: arrive, then leave with a reason, which is stored on the task before the departure goes out
        mark = mark();
        call("EnRoutePlugin arriveTaskForSession [5, 42]");
        awaitFrom(mark, listener, 20, q("{'events':32,'listener':2,'param2':'arrived'"), q("'id':42,"));
        mark = mark();
        call("EnRoutePlugin departTaskForSession [5, 42, \"gate_closed\"]");
        awaitActiveTask(mark, listener, 43);
        JsonObject task42 = server.state.tasks.get(42L);
        assertTrue(task42.toString(), task42.has("arrived_time") && task42.has("departed_time") && task42.has("completed_time"));
        assertTrue(task42.toString(), task42.getAsJsonArray("metadata").contains(
                JsonParser.parseString("{'pid':12,'v':'gate_closed','n':'completed_reasoncode'}")));

        // back at the base
        mark = mark();
        call("EnRoutePlugin completeSession [5]");
        awaitFrom(mark, listener, 20, q("{'events':8,'listener':4"));
        assertTrue(server.state.sessions.get(5L).get("completed").getAsBoolean());
        state = body(host.await(call("EnRoutePlugin syncSessionsState []"), "OK", 5));
        assertEquals(5, state.getJSONArray("sessions").getJSONObject(0).getInt("state"));
    }

    @Test
    public void sessionActionsOutOfTurnAreRefusedOrDelayed() throws Exception
    {
        // sessions must last an hour; a second session (6) that the server drops before it is started
        sessionMode("minimum_duration", 3600000L);
        synchronized (server.state)
        {
            JsonObject task = server.state.newTask(JsonParser.parseString(
                    "{'agent_id':7,'description':'Late stop','destination':{'lat':47.61,'lng':-122.2,'name':'East'}}")
                    .getAsJsonObject());
            JsonObject session = JsonParser.parseString("{'_id':6,'agent_id':7,'description':'Evening route','org_id':12}")
                    .getAsJsonObject();
            JsonArray tasks = new JsonArray();
            tasks.add(task.get("_id"));
            session.add("$tasks", tasks);
            session.addProperty("created_time", System.currentTimeMillis());
            server.state.sessions.put(6L, session);
        }
        String listener = loginWithSessions();

        // nothing is sent for a session that has not started
        call("EnRoutePlugin arriveTaskForSession [5, 42]");
        call("EnRoutePlugin completeSession [5]");

        // a start the server refuses is reported with its reason
        synchronized (server.state)
        {
            server.state.sessions.remove(6L);
        }
        int mark = mark();
        call("EnRoutePlugin startSession [6]");
        awaitFrom(mark, listener, 20, q("{'events':4,'listener':4"), q("'param2':'not_found'"));

        mark = mark();
        call("EnRoutePlugin startSession [5]");
        awaitFrom(mark, listener, 20, q("{'events':2,'listener':4"));
        assertFalse(server.state.tasks.get(42L).has("arrived_time"));

        // completing before the minimum duration is put off, not sent
        mark = mark();
        call("EnRoutePlugin completeSession [5]");
        awaitFrom(mark, listener, 20, q("{'events':128,'listener':4"));
        host.waitSeconds(1);
        assertFalse(server.state.sessions.get(5L).get("completed").getAsBoolean());
    }
}
