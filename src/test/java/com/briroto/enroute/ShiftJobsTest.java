/*
 * Drives shift changes through the plug-in bridge and checks each one three ways: the bridge
 * answer, a result on the login listener, and the on_shift flag that the server replacement keeps
 * for the agent. syncAccountState must then agree with them. The refusal test turns shifts off in
 * the server's organization config after login, so the refusal has to come from the server's side.
 */
package com.briroto.enroute;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briroto.harness.EnRouteJobTest;

import org.junit.Test;

/**
 * The agent starts and completes a shift through the plug-in; the answers come from the shift events.
 */
public class ShiftJobsTest extends EnRouteJobTest
{
    private boolean onShift()
    {
        // Takes the server-state lock, as waitFor does, so the flag is never read while the server
        // replacement is changing it; agent 7 is the record that alice logs in as.
        synchronized (server.state)
        {
            return server.state.agents.get(7L).get("on_shift").getAsBoolean();
        }
    }

    @Test
    public void shiftStartsAndCompletes() throws Exception
    {
        String listener = loginWithTasks("alice", "alice-pass");
        host.await(call("EnRoutePlugin startShift []"), "OK keep=false", 10);
        // Mark 0 searches every result since login, so a listener result that arrived before the
        // bridge answer still counts.
        awaitFrom(0, listener, 5, q("{'events':512,'listener':1}"));
        assertTrue(onShift());
        host.await(call("EnRoutePlugin syncAccountState []"), q("'isOnShift':true"), 5);

        host.await(call("EnRoutePlugin completeShift []"), "OK keep=false", 10);
        assertFalse(onShift());
        host.await(call("EnRoutePlugin syncAccountState []"), q("'isOnShift':false"), 5);
    }

    @Test
    public void refusedShiftChangesAnswerWithAnError() throws Exception
    {
        // before the manager has started
        host.await(call("EnRoutePlugin startShift []"), "Error keep=false \"failed\"", 5);

        // the organization turns shifts off on the server after the agent logged in
        String listener = loginWithTasks("alice", "alice-pass");
        synchronized (server.state)
        {
            server.state.org.getAsJsonObject("config").getAsJsonObject("shifts").addProperty("enabled", false);
        }
        host.await(call("EnRoutePlugin startShift []"), "Error keep=false \"failed\"", 10);
        awaitFrom(0, listener, 5, q("{'events':2048,'listener':1"));
        assertFalse(onShift());
        host.await(call("EnRoutePlugin syncAccountState []"), q("'isOnShift':false"), 5);
    }
}
