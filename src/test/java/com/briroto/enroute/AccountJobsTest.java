package com.briroto.enroute;

import static org.junit.Assert.assertTrue;

import com.briroto.harness.HostTest;

import org.junit.Test;

/**
 * Jobs 1 and 2: the SDK starts, an agent logs in and out, and the account state follows.
 */
public class AccountJobsTest extends HostTest
{
    @Test
    public void agentLogsInAndAccountStateFollows() throws Exception
    {
        String listener = login("alice", "alice-pass");
        // the platform syncs once the agent and the organization are loaded
        host.await(listener, "{\\\"events\\\":16,", 20);
        String state = host.await(call("EnRoutePlugin syncAccountState []"), "OK", 5);
        assertTrue(state, state.contains("\\\"loginNeeded\\\":false") && state.contains("\\\"email\\\":\\\"alice@stub.test\\\""));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception
    {
        String listener = call("EnRoutePlugin registerListener []");
        call("EnRoutePlugin setBaseUrl [\"${host}\"]");
        call("EnRoutePlugin setAuthenticationMode [1]");
        call("EnRoutePlugin start []");
        call("EnRoutePlugin loginWithCredentials [\"alice\",\"wrong\"]");
        // the manager reports a refused login as a logout for invalid credentials (3)
        host.await(listener, "{\\\"events\\\":2,\\\"listener\\\":1,\\\"param1\\\":3}", 20);
    }
}
