package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.toolbox.AirplaneMode;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * In-flight Wi-Fi handoff. The in-flight portal is played by the server replacement (/inflight/status), which
 * the provider is pointed at with the SDK's own setting (overrideProviderConfig) along with the network's SSID. On that
 * network the provider finds the flight, takes over the location source, and, handoff allowed by the toolbox's
 * AirplaneMode, hands our active tickets to the provider; leaving the network undoes it.
 */
public class HandoffTest extends CoreSdkTest
{
    private android.net.wifi.WifiManager wifi()
    {
        return (android.net.wifi.WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** The device joins (ssid) or leaves (null) a Wi-Fi network, as the OS reports it. */
    private void joinWifi(String ssid)
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (null != ssid)
        {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID("02:00:00:00:00:01");
            shadowOf(info).setNetworkId(1);
        }
        shadowOf(wifi()).setConnectionInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    private GHandoffManagerPrivate pointAtServer()
    {
        GHandoffManagerPrivate handoff = (GHandoffManagerPrivate) briroto.getHandoffManager();
        GPrimitive config = CoreFactory.createPrimitive(2);
        config.put("wifi_ssid", "stub-flight");
        config.put("inflight_endpoint", "https://" + server.host() + "/inflight/status");
        handoff.overrideProviderConfig("gogo", config);
        return handoff;
    }

    private void onFlight()
    {
        server.state.flight = JsonParser.parseString("{\"flight_id\":\"SB123\",\"handoff_ready\":true,"
                + "\"profile\":{\"airline\":\"Stub Air\",\"action_url\":\"https://" + server.host() + "/inflight/action\"},"
                + "\"location\":{\"lat\":47.0,\"lng\":-110.0}}").getAsJsonObject();
    }

    @Test
    public void onTheFlightNetworkTicketsAreHandedOff() throws Exception
    {
        onFlight();
        create();
        GHandoffManagerPrivate handoff = pointAtServer();
        listen(handoff);
        AirplaneMode airplane = new AirplaneMode();
        airplane.attach(briroto);
        startCreated();
        GTicket ticket = BrirotoFactory.createTicket(3600000, "on my way", null);
        briroto.sendTicket(ticket);
        until("ticket created", () -> null != ticket.getId());
        GLocationManagerPrivate locations = briroto.getLocationManagerPrivate();
        Object groundProvider = locations.getLocationProvider();

        joinWifi("stub-flight");
        await("12/1");
        await("12/2");
        assertTrue(airplane.isOnPlane());
        assertTrue(locations.getLocationProvider() instanceof PollingLocationProvider);
        // AirplaneMode allowed the handoff: our active ticket goes to the provider
        JsonObject stored = server.state.tickets.get(ticket.getId());
        until("ticket handed off", () -> stored.has("$provider"));
        assertEquals("gogo", ((GTicketPrivate) ticket).getProviderId());
        assertTrue(stored.get("$provider").toString().contains("gogo_handoff"));
        String action = handoff.getHandoffProvider() instanceof HandoffProvider
                ? ((HandoffProvider) handoff.getHandoffProvider()).getActionUri(3) : null;
        assertNotNull(action);
        assertTrue(action, action.contains("?action=3&flight=SB123&token="));

        // the aircraft's position comes from the portal
        until("position from the portal", () -> null != locations.getLocationProvider().getLastKnownLocation());
        assertEquals(47.0, locations.getLocationProvider().getLastKnownLocation().getLatitude(), 1e-9);

        joinWifi(null);
        await("12/4");
        assertFalse(airplane.isOnPlane());
        assertNull(handoff.getHandoffProvider());
        assertEquals(groundProvider, locations.getLocationProvider());
    }

    @Test
    public void forcedProvidersHandOffUntilDisabled() throws Exception
    {
        startLoggedIn();
        GHandoffManagerPrivate handoff = (GHandoffManagerPrivate) briroto.getHandoffManager();
        listen(handoff);
        GTicket ticket = BrirotoFactory.createTicket(3600000, "on my way", null);
        briroto.sendTicket(ticket);
        until("ticket created", () -> null != ticket.getId());
        JsonObject stored = server.state.tickets.get(ticket.getId());
        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put("vehicle", "car 9");

        assertFalse(handoff.forceHandoffProvider("nope", profile));
        assertTrue(handoff.forceHandoffProvider("ticket", profile));
        await("12/1");
        until("handed to the ticket provider", () -> stored.has("$provider") && stored.get("$provider").toString().contains("car 9"));
        assertEquals("ticket", ((GTicketPrivate) ticket).getProviderId());

        // a forced provider gives way to another forced one, which takes the tickets over
        assertTrue(handoff.forceHandoffProvider("mojio", profile));
        until("handed to the other provider", () -> "mojio".equals(((GTicketPrivate) ticket).getProviderId()));
        until("server told", () -> stored.get("$provider").toString().contains("mojio"));

        assertTrue(handoff.disableHandoffProvider());
        await("12/4");
        assertNull(handoff.getHandoffProvider());
    }

    @Test
    public void otherNetworksNoFlightAndLateConfig() throws Exception
    {
        create();
        GHandoffManagerPrivate handoff = pointAtServer();
        listen(handoff);
        startCreated();
        // the setting is taken only before start
        GPrimitive late = CoreFactory.createPrimitive(2);
        late.put("wifi_ssid", "other");
        handoff.overrideProviderConfig("gogo", late);

        joinWifi("other");
        idle(1);
        assertNull(handoff.getHandoffProvider());

        // on the flight network without a flight, the portal is polled and nothing is taken over
        joinWifi("stub-flight");
        idle(2);
        assertNull(handoff.getHandoffProvider());
        // a built-in provider that cannot be forced is refused
        assertFalse(handoff.forceHandoffProvider("gogo", null));
        assertFalse(handoff.disableHandoffProvider());

        // the flight shows up at the next poll, 10 s on
        onFlight();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        await("12/2");
        assertNotNull(handoff.getHandoffProvider());
        assertFalse(handoff.getHandoffProvider().isHandoffAllowed());
    }
}
