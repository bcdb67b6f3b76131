package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.core.GLocation;
import com.briroto.android.toolbox.BatteryMode;
import com.briroto.android.toolbox.CurrentLocationHelper;
import com.briroto.enroute.hybrid.android.ManagerWrapper;
import com.briroto.harness.EnRouteJobTest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Device location through the running SDK: shared fixes, one-off fixes, the battery's say, and the
 * battery-saving mode.
 */
public class LocationJobsTest extends EnRouteJobTest
{
    private final Application _app = RuntimeEnvironment.getApplication();
    private String _events;

    private GBriroto briroto()
    {
        return ManagerWrapper.instance().manager().getBriroto();
    }

    /** Alice's ticket as the server holds it now. */
    private JsonObject ticket()
    {
        synchronized (server.state)
        {
            String owner = server.state.agents.get(7L).getAsJsonObject("briroto").get("username").getAsString();
            return server.state.tickets.values().stream().filter(t -> owner.equals(t.get("$owner").getAsString())).findFirst().get();
        }
    }

    /** Alice's task 42 runs and its ticket is shared. */
    private void share() throws Exception
    {
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        _events = login("alice", "alice-pass");
        host.await(_events, "{\\\"events\\\":1,\\\"listener\\\":2}", 20);
        call("EnRoutePlugin setActive [true]");
        call("EnRoutePlugin startTask [42]");
        host.await(_events, "{\\\"events\\\":64,\\\"listener\\\":2", 20);
    }

    private JsonArray locations()
    {
        synchronized (server.state)
        {
            return ticket().getAsJsonArray("$locations").deepCopy();
        }
    }

    private String property(String name)
    {
        synchronized (server.state)
        {
            String value = null;
            for (JsonElement p : ticket().getAsJsonArray("properties"))
            {
                if (name.equals(p.getAsJsonObject().get("n").getAsString()))
                    value = p.getAsJsonObject().get("v").getAsString();
            }
            return value;
        }
    }

    private void battery(int level, boolean plugged)
    {
        _app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        host.idle();
    }

    @Test
    public void sharedFixesReachTheServer() throws Exception
    {
        share();
        call("location 47.6100 -122.3300");
        // fixes are kept at most one per two seconds
        host.waitSeconds(2.5);
        call("location 47.6110 -122.3310");
        GLocation last = briroto().getLocationManager().getLocation();
        assertEquals(47.611, last.getLatitude(), 1e-6);
        assertEquals(3, ((GLocationManagerPrivate) briroto().getLocationManager()).getLocationState());

        // the app goes to the background and comes back: what was gathered is posted
        call("EnRoutePlugin setActive [false]");
        call("EnRoutePlugin setActive [true]");
        waitFor("both fixes on the server", 10, () -> locations().size() >= 2);
        JsonObject first = locations().get(0).getAsJsonObject();
        assertEquals(47.61, first.get("lat").getAsDouble(), 1e-6);
        assertEquals(-122.33, first.get("lng").getAsDouble(), 1e-6);
        assertEquals(47.611, locations().get(locations().size() - 1).getAsJsonObject().get("lat").getAsDouble(), 1e-6);
    }

    @Test
    public void currentLocationHelperWaitsForAGoodFix() throws Exception
    {
        // not started: an error at once
        List<String> heard = new ArrayList<>();
        CurrentLocationHelper.GListener listener = new CurrentLocationHelper.GListener()
        {
            @Override
            public boolean isLocationSatisfactory(GLocation location)
            {
                heard.add(null == location ? "none" : ("fix " + location.getLatitude()));
                return (null != location) && (location.getLatitude() > 47.6005);
            }

            @Override
            public void locationError()
            {
                heard.add("error");
            }

            @Override
            public boolean locationTimeout()
            {
                heard.add("timeout");
                return false;
            }
        };
        assertFalse(CurrentLocationHelper.getLocation(briroto(), listener, 1000));
        assertEquals(List.of("error"), heard);

        // in the foreground, without sharing, the helper turns location on until a fix is good enough
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host.await(login("alice", "alice-pass"), "{\\\"events\\\":16,", 20);
        call("EnRoutePlugin setActive [true]");
        heard.clear();
        assertTrue(CurrentLocationHelper.getLocation(briroto(), listener, 1000));
        host.waitSeconds(1.5);
        assertTrue(heard.toString(), heard.contains("timeout"));
        call("location 47.6000 -122.3300");
        host.waitSeconds(1);
        call("location 47.6010 -122.3300");
        assertTrue(heard.toString(), heard.contains("fix 47.6") && heard.contains("fix 47.601"));

        // satisfied, it turns location off again
        assertEquals(-1, briroto().getLocationManager().stopLocation(false));
    }

    @Test
    public void lowBatteryStopsLocationUntilCharging() throws Exception
    {
        share();
        List<Double> fixes = new ArrayList<>();
        briroto().addListener(new GEventListener()
        {
            @Override
            public void eventsOccurred(GBriroto source, int type, int events, Object object)
            {
                if ((1 == type) && (0 != (events & 0x100)))
                    fixes.add(((GLocation) object).getLatitude());
            }
        });
        call("location 47.6100 -122.3300");
        assertTrue(fixes.contains(47.61));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // below 5 % and not charging, location stops, sharing or not
        battery(3, false);
        assertFalse(briroto().getBatteryManager().isBatteryOk());
        call("location 47.6110 -122.3310");

        // charging, it runs again
        battery(3, true);
        call("location 47.6120 -122.3320");
        assertFalse(fixes.contains(47.611));
        assertTrue(fixes.contains(47.612));
    }

    @Test
    public void batterySavingModeRelaxesLocationAndTellsTheTicket() throws Exception
    {
        share();
        GLocationManager locationManager = briroto().getLocationManager();
        BatteryMode mode = new BatteryMode();
        mode.attach(briroto());
        assertEquals(BatteryMode.MODE_REGULAR, mode.getMode());

        mode.setMode(BatteryMode.MODE_SAVINGS);
        // to the background and back: the server post goes out at once
        call("EnRoutePlugin setActive [false]");
        call("EnRoutePlugin setActive [true]");
        // sharing and not watched: profile 2, replaced by the saving one (network and passive, 1 km)
        assertEquals(2, locationManager.getCurrentProfile().getProfile());
        assertEquals(5, locationManager.getCurrentProfile().getSource());
        assertEquals(1000, locationManager.getCurrentProfile().getDistance(), 0);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        waitFor("the ticket told of the saving mode", 20, () -> "savings".equals(property("battery_mode")));

        mode.setMode(BatteryMode.MODE_REGULAR);
        assertNull(locationManager.getCurrentProfile());
        call("EnRoutePlugin setActive [false]");
        call("EnRoutePlugin setActive [true]");
        waitFor("the ticket told of the regular mode", 20, () -> "regular".equals(property("battery_mode")));
        mode.detach();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
