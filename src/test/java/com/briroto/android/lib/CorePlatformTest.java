package com.briroto.android.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.GBriroto;
import com.briroto.enroute.hybrid.android.ManagerWrapper;
import com.briroto.harness.HostTest;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.function.BooleanSupplier;

/**
 * Job 20: the SDK's central object logs in with the account the EnRoute login hands it, keeps its session with the
 * server and syncs the ticket history.
 */
public class CorePlatformTest extends HostTest
{
    private GBriroto startCore() throws Exception
    {
        String listener = login("alice", "alice-pass");
        // the EnRoute manager reports synced only once the SDK has its ticket list from the server
        host.await(listener, "{\\\"events\\\":16,", 20);
        GBriroto core = ManagerWrapper.instance().manager().getBriroto();
        assertTrue(core.getHistoryManager().isSynced());
        return core;
    }

    private boolean waitFor(BooleanSupplier condition, double seconds) throws Exception
    {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            host.waitSeconds(0.05);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void sessionSurvivesARejectedToken() throws Exception
    {
        GBriroto core = startCore();
        JsonObject user = server.state.coreUserFor(server.state.agents.get(7L));
        String userId = user.get("id").getAsString();
        String ticketId = server.state.createTicket(user, 3600000L, "Van 7", null, null).get("id").getAsString();

        // the server forgets the session: the refused batch makes the SDK log in again and send it once more
        server.state.coreTokens.clear();
        core.getHistoryManager().refresh();
        assertTrue(waitFor(() -> null != core.getHistoryManager().findTicketByTicketId(ticketId), 10));
        assertTrue(server.state.coreTokens.values().stream().anyMatch(entry -> userId.equals(entry[0])));
        assertNotNull(core.getAccessToken());
        assertTrue(server.state.coreTokens.containsKey(core.getAccessToken()));
    }

    @Test
    public void refusedAccountStopsTheSdk() throws Exception
    {
        GBriroto core = startCore();
        JsonObject user = server.state.coreUserFor(server.state.agents.get(7L));

        // the account no longer logs in: the SDK stops and sends nothing more
        user.addProperty("$password", "changed-elsewhere");
        server.state.coreTokens.clear();
        core.getHistoryManager().refresh();
        assertTrue(waitFor(() -> !core.isStarted(), 10));
        assertFalse(((GBrirotoPrivate) core).okToPost());
        assertTrue(server.state.coreTokens.isEmpty());
    }
}
