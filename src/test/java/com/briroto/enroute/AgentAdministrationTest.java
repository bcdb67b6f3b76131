/*
 * Drives the agent manager of the logged-in EnRoute manager directly, first as bob and then as
 * alice, and checks each change against the stub server's stored state. listen() takes the agent
 * manager from ManagerWrapper and records every event it raises into _events. await() drains that
 * list up to the first event with listener 3 and the wanted code, so the events before it are
 * lost, and waitFor polls the server for work that ends later. listen() reads the manager as it is
 * at that moment, so it must run after login and before any call whose event is awaited.
 */
package com.briroto.enroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.GVector;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GAgentManager;
import com.briroto.enroute.hybrid.android.ManagerWrapper;
import com.briroto.harness.EnRouteJobTest;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Agent administration through the EnRoute manager's agent manager.
 */
public class AgentAdministrationTest extends EnRouteJobTest
{
    /**
     * Written by the listener and drained by await; both lock the list itself, so an event added
     * during a drain is neither lost nor read twice.
     */
    private final List<Object[]> _events = new ArrayList<>();
    /**
     * Null until listen() sets it, so every test calls listen() before its first use.
     */
    private GAgentManager _agents;

    @Test
    public void adminManagesTheAgentsOfTheOrganization() throws Exception
    {
        loginWithTasks("bob", "bob-pass");
        listen();
        _agents.refresh();
        // Code 1 is the event awaited after refresh; only then does the list hold the
        // organization's agents, two here.
        await(1);
        assertEquals(2, _agents.getAgents().length());

        _agents.createAgent("Carl Courier", "carl@stub.test", "agent");
        // Index 2 is param1, which for code 2 is the created agent; assertSame shows findAgentById
        // hands back that same instance.
        GAgent carl = (GAgent) await(2)[2];
        assertSame(carl, _agents.findAgentById(carl.getId()));
        _agents.updateAgentPassword(carl, "carl-pass");
        // Each update is awaited (code 8) before the next starts, so the server checks below see
        // every change in turn.
        await(8);
        _agents.updateAgentName(carl, "Carl C.");
        await(8);
        GVector<String> roles = new GVector<>();
        roles.addElement("agent");
        roles.addElement("manager");
        _agents.updateAgentRoles(carl, roles);
        await(8);
        GVector<String> tags = new GVector<>();
        tags.addElement("south");
        _agents.updateAgentTags(carl, tags);
        await(8);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 8 blank bitmap compressed to JPEG gives the avatar bytes; jpeg.size() equals the
        // length of the array given to setBuffer.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        GDrawable avatar = CoreFactory.createDrawable();
        ((GDrawablePrivate) avatar).setBuffer(jpeg.toByteArray(), jpeg.size(), false);
        _agents.updateAgentAvatar(carl, avatar);
        await(8);
        GPrimitive feedback = CoreFactory.createPrimitive(2);
        feedback.put("rating", 5L);
        // Feedback raises no awaited event here; it is checked further down by polling the
        // server's feedback list.
        _agents.submitAgentFeedback(feedback);

        // Locked so the stub server cannot change its maps while they are read; the avatar sits on
        // the user record keyed by the username, not on the agent.
        synchronized (server.state)
        {
            JsonObject stored = server.state.agents.get(carl.getId());
            assertEquals("carl@stub.test", stored.get("$login").getAsString());
            assertEquals("carl-pass", stored.get("$password").getAsString());
            assertEquals("Carl C.", stored.get("name").getAsString());
            assertEquals("[\"agent\",\"manager\"]", stored.get("roles").toString());
            assertEquals("[\"south\"]", stored.get("tags").toString());
            assertTrue(server.state.users.get(carl.getBrirotoUsername()).get("avatar").getAsString().contains("/images/"));
        }
        assertEquals("Carl C.", carl.getName());
        waitFor("the feedback", 10, () -> server.state.feedback.size() == 1);

        // a deleted agent leaves the list at once and the server afterwards
        _agents.deleteAgent(carl);
        // Checked right after deleteAgent returns, without awaiting an event: both the list scan
        // and findAgentById already miss the agent.
        assertNull(find(carl.getId()));
        assertNull(_agents.findAgentById(carl.getId()));
        waitFor("the agent removed", 10, () -> !server.state.agents.containsKey(carl.getId()));
    }

    @Test
    public void agentChangesOnlyItself() throws Exception
    {
        // Alice's own agent has id 7 here; her refused calls come back with "access_denied" in
        // param1, code 4 for a create and 16 for an update.
        loginWithTasks("alice", "alice-pass");
        listen();
        _agents.refresh();
        await(1);
        GAgent bob = _agents.findAgentById(8);

        _agents.createAgent("Dan", "dan@stub.test", "agent");
        assertEquals("access_denied", await(4)[2]);
        _agents.updateAgentName(bob, "Robert");
        assertEquals("access_denied", await(16)[2]);

        // a change to the logged-in agent also updates the manager's own agent
        GAgent self = _agents.findAgentById(7);
        _agents.updateAgentName(self, "Alice D.");
        await(8);
        assertEquals("Alice D.", ManagerWrapper.instance().manager().getSelfAgent().getName());
        synchronized (server.state)
        {
            // Bob's name and the agent count are unchanged on the server and in the list, so
            // neither refused call had any effect.
            assertEquals("Bob Dispatcher", server.state.agents.get(8L).get("name").getAsString());
            assertEquals(2, server.state.agents.size());
        }
        assertEquals(2, _agents.getAgents().length());
    }

    private void listen()
    {
        _agents = ManagerWrapper.instance().manager().getAgentManager();
        // Added once per test; each event is kept as {listener, events, param1, param2}, the
        // layout await() returns.
        _agents.addListener(new GListener()
        {
            @Override
            public void eventsOccurred(GSource source, int listener, int events, Object param1, Object param2)
            {
                synchronized (_events)
                {
                    _events.add(new Object[] { listener, events, param1, param2 });
                }
            }
        });
    }

    /** Waits for the next agent manager event with the code, dropping the events before it; returns {listener, code, param1, param2}. */
    private Object[] await(int code) throws InterruptedException
    {
        // Ten-second deadline, checked after each drained pass.
        long end = System.currentTimeMillis() + 10000;
        do
        {
            synchronized (_events)
            {
                while (!_events.isEmpty())
                {
                    // Events leave in arrival order; any with another listener value or code is
                    // dropped for good, so a later await cannot find it.
                    Object[] event = _events.remove(0);
                    if (3 == (int) event[0] && code == (int) event[1])
                    {
                        return event;
                    }
                }
            }
            // Sleeps outside the lock so the listener can add events meanwhile.
            host.waitSeconds(0.05);
        }
        while (System.currentTimeMillis() < end);
        throw new AssertionError("no agent manager event " + code);
    }

    private GAgent find(long id)
    {
        // Linear scan of the list as it stands; null when no agent has the id.
        for (GAgent agent : _agents.getAgents())
        {
            if (agent.getId() == id)
            {
                return agent;
            }
        }
        return null;
    }
}
