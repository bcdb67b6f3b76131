package com.briroto.enroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.briroto.harness.EnRouteJobTest;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Arrival and departure found from the device's own fixes. A live task's ticket is watched by the XoA
 * trackers; a session stop the agent has reached gets a departure trigger. (The geofence triggers of a session
 * go to the platform's proximity alerts, which Robolectric does not raise.)
 */
public class ArrivalJobsTest extends EnRouteJobTest
{
    @Before
    public void allowLocation()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void liveTaskArrivesWhenTheDeviceReachesItsDestination() throws Exception
    {
        String listener = loginWithTasks("alice", "alice-pass");
        int mark = mark();
        call("EnRoutePlugin startTask [42]");
        awaitFrom(mark, listener, 20, q("{'events':32,'listener':2,'param2':'new'"));

        // at the destination while the task is still "new": only live tasks are watched
        call("location 47.6205 -122.3492");
        host.waitSeconds(1);
        assertFalse(server.state.tasks.get(42L).has("$phase"));

        mark = mark();
        call("EnRoutePlugin setTaskPhase [42, \"live\"]");
        awaitFrom(mark, listener, 20, q("{'events':32,'listener':2,'param2':'arrived'"));
        waitFor("the arrival phase", 10, () -> server.state.tasks.get(42L).toString().contains("\"$phase\":\"arrived\""));
    }

    @Test
    public void leavingAnArrivedStopCompletesIt() throws Exception
    {
        server.state.org.getAsJsonObject("config").getAsJsonObject("sessions").addProperty("enabled", true);
        String listener = login("alice", "alice-pass");
        awaitFrom(0, listener, 20, q("{'events':1,'listener':4}"));
        int mark = mark();
        call("EnRoutePlugin startSession [5]");
        awaitFrom(mark, listener, 20, q("{'events':2,'listener':4"));
        call("location 47.6205 -122.3493");
        mark = mark();
        call("EnRoutePlugin arriveTaskForSession [5, 42]");
        awaitFrom(mark, listener, 20, q("{'events':32,'listener':2,'param2':'arrived'"));

        // close by, the stop is not left; 300 m away it is, and the session moves on to task 43
        host.waitSeconds(1);
        call("location 47.6207 -122.3493");
        host.waitSeconds(1);
        assertFalse(server.state.tasks.get(42L).has("departed_time"));
        call("location 47.6232 -122.3493");
        awaitActiveTask(mark, listener, 43);
        assertTrue(server.state.tasks.get(42L).has("departed_time"));
        assertEquals("completed", server.state.tasks.get(42L).get("$phase").getAsString());
    }
}
