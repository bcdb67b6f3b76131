package com.briroto.enroute;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.briroto.harness.EnRouteJobTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Routes and ETAs that the SDK works out for the agent's tickets from the device's position, through the
 * server replacement's maps/route (the organization's routing profile, src 4).
 */
public class DirectionsJobsTest extends EnRouteJobTest
{
    @Before
    public void allowLocation()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The value of a ticket property (partner 0) on the server, or null. */
    static JsonElement property(JsonObject ticket, String name)
    {
        for (JsonElement p : ticket.getAsJsonArray("properties"))
        {
            JsonObject row = p.getAsJsonObject();
            if (name.equals(row.get("n").getAsString()) && 0 == row.get("pid").getAsLong())
            {
                return row.get("v");
            }
        }
        return null;
    }

    /** The server's ticket for a started task. */
    private JsonObject ticketOf(long taskId)
    {
        for (JsonObject op : server.state.operations.values())
        {
            if (op.get("task_id").getAsLong() == taskId)
            {
                return server.state.tickets.get(op.get("ticket_id").getAsString());
            }
        }
        return null;
    }

    private long eta(long taskId)
    {
        return property(ticketOf(taskId), "eta").getAsJsonObject().get("eta").getAsLong();
    }

    @Test
    public void taskIsRoutedOnceItsPhaseRoutes() throws Exception
    {
        String listener = loginWithTasks("alice", "alice-pass");
        int mark = mark();
        call("EnRoutePlugin startTask [42]");
        awaitFrom(mark, listener, 20, q("{'events':32,'listener':2,'param2':'new'"));
        call("location 47.6097 -122.3331");
        host.waitSeconds(2);
        // the "new" phase has routing off in the organization's config
        assertNull(property(ticketOf(42), "eta"));

        // the dispatcher moves the task to "live" on the server; the ticket's phase reaches the device
        synchronized (server.state)
        {
            server.state.tasks.get(42L).addProperty("$phase", "live");
            server.state.setProperty(ticketOf(42), 0, "phase", new JsonPrimitive("live"));
        }
        mark = mark();
        call("EnRoutePlugin refreshTasks []");
        awaitFrom(mark, listener, 20, q("{'events':65536,'listener':2"));
        waitFor("an ETA on the ticket", 20, () -> null != property(ticketOf(42), "eta"));
        // 1.7 km at the drive speed of the routing stand-in (13.9 m/s)
        long eta = eta(42);
        assertTrue("eta " + eta, eta > 110000 && eta < 135000);
    }

    @Test
    public void sessionStopEtasFollowEachOther() throws Exception
    {
        server.state.org.getAsJsonObject("config").getAsJsonObject("sessions").addProperty("enabled", true);
        String listener = login("alice", "alice-pass");
        awaitFrom(0, listener, 20, q("{'events':1,'listener':4}"));
        int mark = mark();
        call("EnRoutePlugin startSession [5]");
        awaitFrom(mark, listener, 20, q("{'events':64,'listener':2"), q("'taskId':42,"));
        awaitFrom(mark, listener, 20, q("{'events':64,'listener':2"), q("'taskId':43,"));
        // the first fix after the start: the stops' tickets are all known by now
        call("location 47.6097 -122.3331");
        waitFor("ETAs on both stops", 15, () -> null != property(ticketOf(42), "eta") && null != property(ticketOf(43), "eta"));

        // the second stop is reached after the first, the stop duration (6 min) and the 2 km leg between them
        long first = eta(42);
        long second = eta(43);
        long leg = second - first - 360000L;
        assertTrue(first + " " + second, first > 0 && leg > 140000 && leg < 155000);
    }
}
