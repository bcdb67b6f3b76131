/*
 * Runs tasks through their lifecycle with bridge calls to EnRoutePlugin and checks two things: the
 * results the client sends to its listener, and the server replacement's state. Starting a task
 * opens an operation, and that operation's ticket holds phase, metadata, visibility and travel
 * mode as property rows. Before each call the test takes a mark, so awaitFrom accepts only results
 * that come after it. Refusals are caused by changing server state between calls, and the client's
 * reload is then read back through syncTasksState.
 */
package com.briroto.enroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briroto.harness.EnRouteJobTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The task lifecycle driven through the plug-in, against the server replacement.
 */
public class TaskJobsTest extends EnRouteJobTest
{
    @Test
    public void taskRunsFromStartToCompletion() throws Exception
    {
        String events = loginWithTasks("alice", "alice-pass");

        int mark = mark();
        call("EnRoutePlugin startTask [42]");
        // Both waits start from the same mark, so the start result and the phase result are each
        // found whichever of them arrives first.
        awaitFrom(mark, events, 20, q("{'events':2,'listener':2,"));
        // the operation's ticket is linked from the history, and the task takes the ticket's phase
        awaitFrom(mark, events, 20, q("{'events':32,'listener':2,'param2':'new'"));
        // Comes after the start result, because ticketOf fails at once, without waiting, when the
        // server has no operation for the task yet.
        String ticketId = ticketOf(42);

        mark = mark();
        call("EnRoutePlugin setTaskPhase [42, \"live\"]");
        awaitFrom(mark, events, 10, q("{'events':32,'listener':2,'param2':'live'"));
        call("EnRoutePlugin addOrUpdateMetadataItem [42, \"gate\", \"B\"]");
        awaitFrom(mark, events, 10, q("{'events':128,'listener':2,"));
        // property compares JSON text, so the phase row must hold the string live with its quotes.
        // The phase is looked up under pid 0 and the gate under pid 12.
        waitFor("the phase and the metadata on the task's ticket", 10,
                () -> "\"live\"".equals(String.valueOf(property(ticketId, 0, "phase")))
                        && "\"B\"".equals(String.valueOf(property(ticketId, 12, "gate"))));

        mark = mark();
        call("EnRoutePlugin completeTask [42]");
        awaitFrom(mark, events, 10, q("{'events':8,'listener':2,'param2':0,"));
        waitFor("the ticket ended", 10, () -> "expired".equals(server.state.tickets.get(ticketId).get("state").getAsString()));

        // with completed tasks fetched, the completed task comes back in its final state
        call("EnRoutePlugin setFetchCompletedTasks [true]");
        mark = mark();
        call("EnRoutePlugin refreshTasks []");
        awaitFrom(mark, events, 10, q("{'events':1,'listener':2}"));
        // syncTasksState answers OK with its state as a quoted JSON string. body unquotes and
        // parses it, and task picks out id 42.
        JSONObject task = task(body(host.await(call("EnRoutePlugin syncTasksState []"), "OK", 5)), 42);
        assertEquals(5, task.getInt("state"));
        assertEquals(3, task.getJSONObject("operation").getInt("state"));
        assertEquals("live", task.getString("phase"));
        assertTrue(task.getJSONArray("metadata").toString(), task.getJSONArray("metadata").toString().contains("\"gate\""));
    }

    @Test
    public void taskSettingsReachTheTicketOrStayOnTheDevice() throws Exception
    {
        String events = loginWithTasks("alice", "alice-pass");
        // a travel mode without one or for an unknown task is refused
        host.await(call("EnRoutePlugin setTravelModeForTask [42]"), "Error keep=false \"failed\"", 5);
        host.await(call("EnRoutePlugin setTravelModeForTask [999, \"walk\"]"), "Error keep=false \"failed\"", 5);

        int mark = mark();
        call("EnRoutePlugin startTask [42]");
        awaitFrom(mark, events, 20, q("{'events':64,'listener':2,"));
        String ticketId = ticketOf(42);

        call("EnRoutePlugin setTaskVisibility [42, \"none\"]");
        call("EnRoutePlugin setTravelModeForTask [42, \"walk\"]");
        // Both settings are polled as JSON text on the ticket's pid-0 rows: visibility as an
        // object with location none, travel mode as an object with type walk.
        waitFor("the hidden, walking ticket", 10,
                () -> "{\"location\":\"none\"}".equals(String.valueOf(property(ticketId, 0, "visibility")))
                        && "{\"type\":\"walk\"}".equals(String.valueOf(property(ticketId, 0, "travel_mode"))));
        // The light answer keys tasks_data by the task id as text. Task 42 reports its ticket
        // hidden, and task 43 has no key at all.
        JSONObject light = body(host.await(call("EnRoutePlugin syncTasksStateLight []"), "OK", 5)).getJSONObject("tasks_data");
        assertFalse(light.getJSONObject("42").getBoolean("ticketVisible"));
        assertFalse(light.has("43"));

        // confirmation images are kept on the device only
        call("EnRoutePlugin updateConfirmationImages [42, \"[{\\\"url\\\":\\\"https://img.test/1.jpg\\\"}]\"]");
        JSONObject task = task(body(host.await(call("EnRoutePlugin syncTasksState []"), "OK", 5)), 42);
        assertEquals("walk", task.getString("travelMode"));
        assertEquals("https://img.test/1.jpg", task.getJSONArray("confirmationImages").getJSONObject(0).getString("url"));

        // the manual sort order is stored on the device; a list that is not one of ids stores what was read
        host.await(call("EnRoutePlugin syncManualSortOrder []"), "OK keep=false \"\"", 5);
        // Before any save the stored order reads back as an empty quoted string; after saving [43,
        // 42] it reads back as the text [43,42].
        call("EnRoutePlugin saveManualSortOrder [[43, 42]]");
        host.await(call("EnRoutePlugin syncManualSortOrder []"), "OK keep=false \"[43,42]\"", 5);
        // With [43, "x", 42], reading stops at "x", so only [43] is stored and the trailing 42 is
        // lost.
        call("EnRoutePlugin saveManualSortOrder [[43, \"x\", 42]]");
        host.await(call("EnRoutePlugin syncManualSortOrder []"), "OK keep=false \"[43]\"", 5);
    }

    @Test
    public void refusedChangesAreReportedAndTheListIsReloaded() throws Exception
    {
        // Task 45 is added on the server before login, so the first task list already holds it.
        synchronized (server.state)
        {
            server.state.newTask(JsonParser.parseString("{\"_id\":45,\"agent_id\":7,\"description\":\"Late drop\","
                    + "\"destination\":{\"lat\":47.62,\"lng\":-122.35,\"name\":\"Drop\"}}").getAsJsonObject());
        }
        String events = loginWithTasks("alice", "alice-pass");
        call("EnRoutePlugin setFetchCompletedTasks [true]");
        int mark = mark();
        call("EnRoutePlugin startTask [45]");
        awaitFrom(mark, events, 20, q("{'events':2,'listener':2,"));

        // an agent without the manager or admin role cannot create tasks: nothing is sent
        call("EnRoutePlugin createTask [\"{\\\"description\\\":\\\"Extra\\\",\\\"due_time\\\":0,\\\"recipients\\\":[],"
                + "\\\"destination\\\":{\\\"lat\\\":47.6,\\\"lng\\\":-122.3,\\\"name\\\":\\\"X\\\"},\\\"metadata\\\":[]}\"]");

        // a metadata change the server refuses is reported and nothing is reloaded
        synchronized (server.state)
        {
            server.state.tasks.remove(43L);
        }
        mark = mark();
        call("EnRoutePlugin addOrUpdateMetadataItem [43, \"gate\", \"B\"]");
        awaitFrom(mark, events, 10, q("{'events':256,'listener':2,'param2':'not_found'"));
        // A refused metadata change is not followed by any task-list result after the mark.
        assertFalse(seen(mark, events, q("{'events':1,'listener':2}")));

        // a refused completion is reported, and the reloaded list keeps the failed operation
        synchronized (server.state)
        {
            // Removing through values() drops the map entries for task 45's operations. The
            // completion then fails with not_found.
            server.state.operations.values().removeIf(op -> op.get("task_id").getAsLong() == 45);
        }
        call("EnRoutePlugin completeTask [45]");
        // markAfter moves past the failure result, so the task-list result awaited next has to be
        // a reload that came after the failure.
        mark = markAfter(awaitFrom(mark, events, 10, q("{'events':16,'listener':2,'param2':'not_found'")));
        awaitFrom(mark, events, 10, q("{'events':1,'listener':2}"));
        JSONObject state = body(host.await(call("EnRoutePlugin syncTasksState []"), "OK", 5));
        assertEquals(4, task(state, 45).getJSONObject("operation").getInt("state"));
        assertEquals(null, task(state, 43));

        // a refused start is reported, and the reloaded list shows the task completed elsewhere
        synchronized (server.state)
        {
            server.state.tasks.get(42L).addProperty("completed_time", System.currentTimeMillis());
        }
        mark = mark();
        call("EnRoutePlugin startTask [42]");
        mark = markAfter(awaitFrom(mark, events, 10, q("{'events':4,'listener':2,'param2':'task_completed'")));
        awaitFrom(mark, events, 10, q("{'events':1,'listener':2}"));
        state = body(host.await(call("EnRoutePlugin syncTasksState []"), "OK", 5));
        assertEquals(5, task(state, 42).getInt("state"));

        // Checked from mark 0, so it covers the whole test. Neither result ever came, and 131072
        // is the result the manager test receives after its createTask.
        assertFalse(seen(0, events, q("{'events':131072,")) || seen(0, events, q("{'events':262144,")));
        synchronized (server.state)
        {
            assertEquals(3, server.state.tasks.size());
        }
    }

    @Test
    public void managerCreatesATaskThatStartsAtOnce() throws Exception
    {
        String events = loginWithTasks("bob", "bob-pass");
        int mark = mark();
        // The task goes in as a single JSON string argument inside the JSON array, so its quotes
        // are escaped once for JSON and once for Java.
        call("EnRoutePlugin createTask [\"{\\\"description\\\":\\\"Extra stop\\\",\\\"due_time\\\":0,\\\"recipients\\\":[],"
                + "\\\"destination\\\":{\\\"lat\\\":47.61,\\\"lng\\\":-122.33,\\\"name\\\":\\\"Here\\\"},\\\"metadata\\\":[]}\"]");
        awaitFrom(mark, events, 10, q("{'events':131072,'listener':2,"), q("'description':'Extra stop'"));
        String started = awaitFrom(mark, events, 10, q("{'events':2,'listener':2,"));
        long id = body(started).getJSONObject("param1").getLong("id");
        synchronized (server.state)
        {
            JsonObject created = server.state.tasks.get(id);
            assertEquals("Extra stop", created.get("description").getAsString());
            assertTrue(created.has("start_time"));
        }
    }

    /**
     * Scans the ticket's properties for the row with this pid and name n, and returns that row's v
     * element, or null when no row matches. It takes no lock of its own, because its callers run
     * it inside waitFor, which holds the server-state lock. String.valueOf turns the result into
     * JSON text: a row holding live gives it with quotes, and a missing row gives null.
     */
    private JsonElement property(String ticketId, long pid, String name)
    {
        for (JsonElement e : server.state.tickets.get(ticketId).getAsJsonArray("properties"))
        {
            JsonObject row = e.getAsJsonObject();
            if (row.get("pid").getAsLong() == pid && name.equals(row.get("n").getAsString()))
            {
                return row.get("v");
            }
        }
        return null;
    }

    /**
     * Returns the ticket_id of an operation whose task_id matches. It locks the server state
     * itself because it is called outside waitFor.
     */
    private String ticketOf(long taskId)
    {
        synchronized (server.state)
        {
            for (JsonObject op : server.state.operations.values())
            {
                if (op.get("task_id").getAsLong() == taskId)
                {
                    return op.get("ticket_id").getAsString();
                }
            }
        }
        throw new AssertionError("task " + taskId + " has no operation");
    }

    /**
     * Finds a task by id with a linear search of the answer's tasks array. It returns null when
     * the task is absent, and the refusal test relies on that to check a task is gone.
     */
    private static JSONObject task(JSONObject state, long id) throws Exception
    {
        JSONArray tasks = state.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++)
        {
            if (tasks.getJSONObject(i).getLong("id") == id)
            {
                return tasks.getJSONObject(i);
            }
        }
        return null;
    }
}
