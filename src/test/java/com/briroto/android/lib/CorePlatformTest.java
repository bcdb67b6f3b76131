package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's central object logs in with the account the EnRoute login hands it, keeps its session with the
 * server and syncs the ticket history.
 */
public class CorePlatformTest extends SdkSession
{
    private GBriroto startCore() throws Exception
    {
        // the EnRoute manager reports synced only once the SDK has its ticket list from the server
        GBriroto core = start("alice", "alice-pass", false);
        assertTrue(core.getHistoryManager().isSynced());
        return core;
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
        waitFor("the ticket in the history", 10, () -> null != core.getHistoryManager().findTicketByTicketId(ticketId));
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
        waitFor("the SDK stopped", 10, () -> !core.isStarted());
        assertFalse(((GBrirotoPrivate) core).okToPost());
        assertTrue(server.state.coreTokens.isEmpty());
    }

    /** Sends the batch that a history refresh starts, and waits until it is over. */
    private void sendBatch(GBriroto core) throws Exception
    {
        core.getHistoryManager().refresh();
        waitFor("the batch over", 10, () -> !briroto.getServerPost().isPosting());
    }

    @Test
    public void networkStateFollowsTheBatches() throws Exception
    {
        GBriroto core = startCore();
        assertTrue(briroto.getNetworkManagerPrivate().isInitialDataReceived());
        List<Integer> changes = new ArrayList<>();
        core.getNetworkManager().addListener((GEventListener) (b, listener, events, extra) -> {
            if (0 != (events & 3))
                changes.add(events);
        });

        // the server is out of reach (every connection goes to a closed port): the fourth failed batch is a disconnect
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("localhost", 1)));
        try
        {
            for (int ii = 0; ii < 4; ++ii)
                sendBatch(core);
        }
        finally
        {
            ProxySelector.setDefault(direct);
        }
        assertTrue(core.getNetworkManager().isNetworkError());
        assertEquals(List.of(1), changes);

        // the next good batch is a recovery
        sendBatch(core);
        assertFalse(core.getNetworkManager().isNetworkError());
        assertEquals(List.of(1, 2), changes);
    }
}
