/*
 * Exercises curbside pickups through the plug-in's commands. pickupsOn enables them in the
 * organization config before login, and loginWithPickups waits for the first listener-8 event, so
 * each test starts with pickups loaded. Each action is issued after a mark so that only later
 * events count, and the test then checks both the event and the pickup the server stores. Sync
 * replies are parsed into JSON bodies to read the pickup as the device holds it.
 */
package com.briroto.enroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briroto.harness.EnRouteJobTest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Curbside pickups through the plug-in against an organization with pickups on (seed pickup p1 is
 * fetched; p2 is in a phase the organization does not fetch). The customer's arrival data reaches the agent with
 * the pickup.
 */
public class PickupJobsTest extends EnRouteJobTest
{
    /**
     * Returns the pickups config object so a test can add phase settings to it before login.
     */
    private JsonObject pickupsOn()
    {
        JsonObject pickups = server.state.org.getAsJsonObject("config").getAsJsonObject("pickups");
        pickups.addProperty("enabled", true);
        return pickups;
    }

    private String loginWithPickups() throws Exception
    {
        String listener = login("alice", "alice-pass");
        // Waiting from 0 is enough here because the listener is new at login.
        awaitFrom(0, listener, 20, q("{'events':1,'listener':8}"));
        return listener;
    }

    @Test
    public void pickupIsClaimedMovedAndCompleted() throws Exception
    {
        pickupsOn();
        String listener = loginWithPickups();

        // The full sync lists only fetched pickups, so it holds p1 alone even though the server
        // also holds p2.
        JSONObject state = body(host.await(call("EnRoutePlugin syncPickupsState []"), "OK", 5));
        assertEquals(1, state.getJSONArray("pickups").length());
        JSONObject p1 = state.getJSONArray("pickups").getJSONObject(0);
        assertEquals("p1", p1.getString("id"));
        assertTrue(p1.toString(), p1.toString().contains("Coffee beans"));
        // The customer's arrival details travel inside the pickup itself, so no separate call is
        // needed to read them.
        JSONObject arrival = p1.getJSONObject("customerArrivalData");
        assertEquals("ABC123", arrival.getString("licensePlate"));
        assertEquals("Volvo", arrival.getString("carMake"));
        assertEquals("2", arrival.getString("stall"));
        assertFalse(arrival.getBoolean("isPickupInStore"));

        int mark = mark();
        call("EnRoutePlugin claimPickup [\"p1\"]");
        // The claim is reported with agentId 7, the server id of the agent who logged in, and the
        // server stores the same id.
        awaitFrom(mark, listener, 20, q("{'events':64,'listener':8"), q("'agentId':7"));
        assertEquals(7, server.state.pickups.get("p1").get("agent_id").getAsLong());

        mark = mark();
        call("EnRoutePlugin setPickupPhase [\"p1\", \"arrived\"]");
        awaitFrom(mark, listener, 20, q("{'events':16,'listener':8"), q("'phase':'arrived'"));
        assertEquals("arrived", server.state.pickups.get("p1").get("phase").getAsString());

        mark = mark();
        call("EnRoutePlugin unclaimPickup [\"p1\"]");
        // An unclaim is reported as agentId -1, while the server drops its agent_id field
        // entirely.
        awaitFrom(mark, listener, 20, q("{'events':64,'listener':8"), q("'agentId':-1"));
        assertFalse(server.state.pickups.get("p1").has("agent_id"));

        mark = mark();
        call("EnRoutePlugin completePickup [\"p1\"]");
        awaitFrom(mark, listener, 20, q("{'events':4,'listener':8"));
        assertEquals("completed", server.state.pickups.get("p1").get("phase").getAsString());
        // The light sync returns pickups as an object keyed by pickup id under pickups_data, not
        // as an array.
        state = body(host.await(call("EnRoutePlugin syncPickupsStateLight []"), "OK", 5));
        assertEquals("completed", state.getJSONObject("pickups_data").getJSONObject("p1").getString("phase"));
    }

    @Test
    public void livePickupGetsTheCustomerTicket() throws Exception
    {
        // Adds a "live" phase with fetching and chat on, so p1 is still fetched after it moves
        // into that phase.
        pickupsOn().getAsJsonObject("phases_config").add("live",
                JsonParser.parseString("{'chat_enabled':true,'fetch_enabled':true}"));
        String listener = loginWithPickups();

        // the customer starts sharing once the pickup is live; the agent then follows the customer's ticket
        int mark = mark();
        call("EnRoutePlugin setPickupPhase [\"p1\", \"live\"]");
        awaitFrom(mark, listener, 20, q("{'events':256,'listener':8"));
        JSONObject light = body(host.await(call("EnRoutePlugin syncPickupsStateLight []"), "OK", 5));
        JSONObject p1 = light.getJSONObject("pickups_data").getJSONObject("p1");
        assertEquals("live", p1.getString("phase"));
        // The customer ticket the device follows must be the one the server linked to the pickup.
        assertEquals(server.state.pickups.get("p1").get("$ticket").getAsString(),
                p1.getJSONObject("customerTicket").getString("id"));
    }

    @Test
    public void refusedPickupChangesAreReported() throws Exception
    {
        pickupsOn();
        // Seed edits are made under the lock on server.state, the same lock the other tests take
        // when they change it.
        synchronized (server.state)
        {
            // Agent 8 is not the agent who logs in (7), so p1 counts as held by someone else.
            server.state.pickups.get("p1").addProperty("agent_id", 8);
        }
        String listener = loginWithPickups();

        // another agent holds p1: the server refuses the claim, and the agent cannot release it
        int mark = mark();
        call("EnRoutePlugin claimPickup [\"p1\"]");
        awaitFrom(mark, listener, 20, q("{'events':128,'listener':8"), q("'param2':'already_assigned'"));
        // An unclaim by a non-holder has no awaited outcome; the p3 sync after it, for a pickup
        // the server does not hold, is answered with the error shown.
        call("EnRoutePlugin unclaimPickup [\"p1\"]");
        host.await(call("EnRoutePlugin syncPickup [\"p3\"]"), "Error keep=false \"failed\"", 5);

        // a completion the server cannot do leaves the pickup not completed
        synchronized (server.state)
        {
            // Removing p1 from the server makes the next completion come back as not_found.
            server.state.pickups.remove("p1");
        }
        mark = mark();
        call("EnRoutePlugin completePickup [\"p1\"]");
        awaitFrom(mark, listener, 20, q("{'events':8,'listener':8"), q("'param2':'not_found'"));
        // The device keeps its copy of p1, marked not_completed and still held by agent 8 from the
        // seed.
        JSONObject p1 = body(host.await(call("EnRoutePlugin syncPickup [\"p1\"]"), "OK", 5)).getJSONObject("pickup_data");
        assertEquals("not_completed", p1.getString("phase"));
        assertEquals(8, p1.getLong("agentId"));
    }
}
