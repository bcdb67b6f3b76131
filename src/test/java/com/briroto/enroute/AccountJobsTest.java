package com.briroto.enroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.GBriroto;
import com.briroto.enroute.hybrid.android.ManagerWrapper;
import com.briroto.harness.Host;
import com.briroto.harness.HostTest;

import org.junit.Test;

/**
 * The SDK starts and stops as the host app says, an agent logs in and out, and the account state and
 * the event stream follow.
 */
public class AccountJobsTest extends HostTest
{
    private static final String SYNCED = "{\\\"events\\\":16,";

    /** Waits for a result to the callback with the text among the results that came after mark. */
    private String awaitAfter(int mark, String callbackId, String text, double seconds) throws Exception
    {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do
        {
            synchronized (host)
            {
                for (String line : host.results.subList(mark, host.results.size()))
                {
                    if (line.startsWith("result " + callbackId + " ") && line.contains(text))
                        return line;
                }
            }
            host.waitSeconds(0.05);
        }
        while (System.currentTimeMillis() < end);
        throw new AssertionError("no result to " + callbackId + " with " + text + " after " + mark + " in " + host.results);
    }

    private String far()
    {
        return Long.toString(System.currentTimeMillis() + 2 * 3600 * 1000L);
    }

    @Test
    public void agentLogsInAndAccountStateFollows() throws Exception
    {
        String listener = login("alice", "alice-pass");
        // the platform syncs once the agent and the organization are loaded
        host.await(listener, SYNCED, 20);
        String state = host.await(call("EnRoutePlugin syncAccountState []"), "OK", 5);
        assertTrue(state, state.contains("\\\"loginNeeded\\\":false") && state.contains("\\\"email\\\":\\\"alice@stub.test\\\""));
        String token = server.state.tokens.keySet().iterator().next();
        assertTrue(state, state.contains(token));

        // logging out answers the logout call, reports the reason (1, by the agent) and ends the token on the server
        host.await(call("EnRoutePlugin logout []"), "OK", 10);
        host.await(listener, "{\\\"events\\\":2,\\\"listener\\\":1,\\\"param1\\\":1}", 5);
        assertFalse(server.state.tokens.containsKey(token));
        state = host.await(call("EnRoutePlugin syncAccountState []"), "OK", 5);
        assertTrue(state, state.contains("\\\"loginNeeded\\\":true") && !state.contains("loggedInAgent"));
    }

    @Test
    public void loginRefusals() throws Exception
    {
        String listener = call("EnRoutePlugin registerListener []");
        // the manager refuses a login before start, and a token login in credentials mode: the plug-in's error answer
        host.await(call("EnRoutePlugin loginWithCredentials [\"alice\",\"alice-pass\"]"), "Error keep=false \"loginWithCredentials() failed validation\"", 5);
        call("EnRoutePlugin setBaseUrl [\"${host}\"]");
        call("EnRoutePlugin setAuthenticationMode [1]");
        call("EnRoutePlugin start []");
        host.await(call("EnRoutePlugin loginWithToken [\"t\"," + far() + "]"), "Error keep=false \"loginWithToken() failed validation\"", 5);

        // a password the server refuses (here an empty one) is reported as a logout for invalid credentials (3), and
        // the manager stops
        call("EnRoutePlugin loginWithCredentials [\"alice\",\"\"]");
        host.await(listener, "{\\\"events\\\":2,\\\"listener\\\":1,\\\"param1\\\":3}", 20);
        host.await(listener, "{\\\"events\\\":8,\\\"listener\\\":1}", 5);
        assertTrue(server.state.tokens.isEmpty());
    }

    @Test
    public void tokenLoginAndReauthentication() throws Exception
    {
        String listener = call("EnRoutePlugin registerListener []");
        call("EnRoutePlugin setBaseUrl [\"${host}\"]");
        call("EnRoutePlugin setAuthenticationMode [2]");
        call("EnRoutePlugin start []");
        String token = server.state.issueToken(server.state.agents.get(7L), 7200);
        // a token must hold for at least an hour
        long soon = System.currentTimeMillis() + 30 * 60 * 1000L;
        host.await(call("EnRoutePlugin loginWithToken [\"" + token + "\"," + soon + "]"), "Error keep=false \"loginWithToken() failed validation\"", 5);
        host.await(call("EnRoutePlugin loginWithToken [\"" + token + "\"," + far() + "]"), "OK keep=false", 20);
        host.await(listener, SYNCED, 20);
        host.await(listener, "{\\\"events\\\":1,\\\"listener\\\":2}", 10);

        // the server drops the token: the manager pauses and asks the app for a new one (64) instead of logging out
        server.state.tokens.clear();
        server.state.tasks.get(42L).addProperty("description", "Leave at the back door");
        int mark = host.results.size();
        call("EnRoutePlugin refreshTasks []");
        awaitAfter(mark, listener, "{\\\"events\\\":64,\\\"listener\\\":1}", 10);

        // with the new token the held calls go out again
        mark = host.results.size();
        token = server.state.issueToken(server.state.agents.get(7L), 7200);
        call("EnRoutePlugin loginWithToken [\"" + token + "\"," + far() + "]");
        awaitAfter(mark, listener, "{\\\"events\\\":1,\\\"listener\\\":2}", 10);
        assertTrue(host.await(call("EnRoutePlugin syncTasksState []"), "OK", 5).contains("Leave at the back door"));
        String state = host.await(call("EnRoutePlugin syncAccountState []"), "OK", 5);
        assertTrue(state, state.contains(token) && state.contains("\\\"loginNeeded\\\":false"));
    }

    @Test
    public void runStateFollowsTheHost() throws Exception
    {
        // a message given before start reaches the SDK's sharing notification once the platform runs
        call("EnRoutePlugin setForegroundNotificationMessage [\"Driving for Stub Deliveries\"]");
        String listener = login("alice", "alice-pass");
        host.await(listener, SYNCED, 20);
        GBriroto core = ManagerWrapper.instance().manager().getBriroto();
        assertEquals("Driving for Stub Deliveries", core.getConfig().getActiveSharingNotificationMessage());

        // active is counted per caller: it ends with the last one
        call("EnRoutePlugin setActive [true]");
        call("EnRoutePlugin setActive [true]");
        call("EnRoutePlugin setActive [false]");
        assertTrue(core.isActive());
        call("EnRoutePlugin setActive [false]");
        assertFalse(core.isActive());

        // stop: a fresh manager is built; with the stored token it starts and syncs again without a login
        call("EnRoutePlugin stop []");
        host.await(listener, "{\\\"events\\\":8,\\\"listener\\\":1}", 5);
        assertFalse(core.isStarted());
        int mark = host.results.size();
        call("EnRoutePlugin setBaseUrl [\"${host}\"]");
        call("EnRoutePlugin start []");
        awaitAfter(mark, listener, SYNCED, 20);
        String state = host.await(call("EnRoutePlugin syncAccountState []"), "OK", 5);
        assertTrue(state, state.contains("\\\"started\\\":true") && state.contains("\\\"email\\\":\\\"alice@stub.test\\\""));
    }

    @Test
    public void eventStreamReachesEveryListener() throws Exception
    {
        String first = call("EnRoutePlugin registerListener []");
        String second = login("alice", "alice-pass");
        host.await(first, SYNCED, 20);
        host.await(second, SYNCED, 1);
        // objects travel encoded: a task change carries the task
        host.await(second, "{\\\"events\\\":32768,\\\"listener\\\":2,\\\"param1\\\":{", 10);

        // the app's web view is rebuilt: the old plug-in hears no more from the manager, the new one is subscribed at
        // once
        host.pluginManager.onDestroy();
        int mark = host.results.size();
        Host again = new Host(System.out);
        try
        {
            String third = again.run("EnRoutePlugin registerListener []");
            again.run("EnRoutePlugin logout []");
            again.await(third, "{\\\"events\\\":2,\\\"listener\\\":1,\\\"param1\\\":1}", 10);
            // (the task, session and pickup managers keep the instance they were given at sync)
            synchronized (host)
            {
                for (String line : host.results.subList(mark, host.results.size()))
                    assertFalse(line, line.contains("\\\"listener\\\":1"));
            }
        }
        finally
        {
            again.pluginManager.onDestroy();
        }
    }
}
