/*
 * Calls the running EnRoute manager's Java API directly after a plug-in login. It covers the
 * organization and agent lookups, pickups, starting a task, the ticket ETA and metadata, the
 * health report and completing an operation. The manager comes from the wrapper's singleton, so
 * these calls act on the same instance the plug-in started. Results are checked both through the
 * API and on the tickets the server stores.
 */
package com.briroto.enroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.GHealthReport;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GPickup;
import com.briroto.enroute.android.api.GTask;
import com.briroto.enroute.android.api.GTaskManager;
import com.briroto.enroute.hybrid.android.ManagerWrapper;
import com.briroto.harness.EnRouteJobTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * The calls a native caller makes on the running EnRoute manager, beside the plug-in.
 */
public class NativeEnRouteCallsTest extends EnRouteJobTest
{
    @Test
    public void nativeCallsReachTheRunningManagers() throws Exception
    {
        // Pickups must be on before login for the manager to load them; the wait for the
        // listener-8 event confirms they are loaded.
        server.state.org.getAsJsonObject("config").getAsJsonObject("pickups").addProperty("enabled", true);
        String events = login("alice", "alice-pass");
        awaitFrom(0, events, 20, q("{'events':1,'listener':8}"));
        GEnRouteManager manager = ManagerWrapper.instance().manager();
        assertEquals("2.109.300", manager.getSdkVersion());
        assertEquals("Stub Deliveries", manager.getOrganization().getName());
        assertEquals("alice@stub.test", manager.getSelfAgent().getEmail());

        // p1 waits for an agent; p2 is in a phase the organization does not fetch
        GArray<GPickup> unassigned = manager.getPickupManager().getUnassignedPickups();
        // Only p1 is returned as unassigned, because p2 is in a phase the organization does not
        // fetch.
        assertEquals(1, unassigned.length());
        assertEquals(0, manager.getPickupManager().getMyPickups().length());
        assertTrue(manager.getPickupManager().sendMessage(unassigned.at(0), "Coming"));
        assertFalse(manager.getSessionManager().anyActiveSessions());

        // with pickups on, a refresh of the manager loads pickups: the task list is loaded on its own
        GTaskManager tasks = manager.getTaskManager();
        // The mark is taken before the refresh, so awaitFrom matches only the task event the
        // refresh causes.
        int mark = mark();
        tasks.refresh();
        awaitFrom(mark, events, 10, q("{'events':1,'listener':2}"));
        GArray<GTask> pending = tasks.getPendingTasks();
        assertEquals(2, pending.length());
        assertEquals(42, pending.at(0).getId());

        GTask task = tasks.findTaskById(42);
        mark = mark();
        // The start takes a duration in milliseconds (3600000, one hour). Afterwards one task is
        // left pending and exactly one operation is active.
        assertTrue(tasks.startTask(task, 3600000));
        awaitFrom(mark, events, 20, q("{'events':64,'listener':2,"));
        assertEquals(1, tasks.getPendingTasks().length());
        GOperation operation = task.getOperation();
        assertEquals(1, tasks.getActiveOperations().length());
        // assertSame checks that looking up the operation by its ticket returns the same object as
        // task.getOperation(), not a copy.
        assertSame(operation, tasks.findOperationByTicket(operation.getTicket()));
        assertTrue(operation.getInviteUrl().endsWith("/" + operation.getInviteCode()));

        // an ETA below five minutes is raised to five minutes; metadata rows go to the ticket as they are
        operation.setTicketEta(60000);
        GPrimitive row = CoreFactory.createPrimitive(2);
        row.put("pid", 12L);
        row.put("n", "gate");
        row.put("v", "B");
        GVector<GPrimitive> metadata = new GVector<>();
        metadata.addElement(row);
        operation.applyTicketMetadata(metadata);
        String ticketId = operation.getTicketId();
        waitFor("the ETA and the metadata on the ticket", 10, () -> {
            // property returns the raw JSON value, so the gate's string compares with its quotes
            // included, as "B" in quotes.
            JsonElement eta = property(ticketId, 0, "eta");
            return null != eta && 300000 == eta.getAsJsonObject().get("eta").getAsLong()
                    && "\"B\"".equals(String.valueOf(property(ticketId, 12, "gate")));
        });

        GArray<GHealthReport> health = manager.getEnRouteHealthCheck().getEnRouteHealthReport();
        assertEquals(2, health.length());
        assertFalse(health.at(0).getValue().getBool());

        mark = mark();
        // The completion argument 7 comes back as param2 in the listener-2 event, after which no
        // operation is active.
        assertTrue(tasks.completeOperation(operation, 7));
        awaitFrom(mark, events, 10, q("{'events':8,'listener':2,'param2':7,"));
        assertEquals(0, tasks.getActiveOperations().length());
    }

    /**
     * Linear search of a stored ticket's property rows for the given partner id and name. It
     * expects the ticket to exist on the server and returns the first match's value, or null when
     * none matches.
     */
    private JsonElement property(String ticketId, long pid, String name)
    {
        for (JsonElement e : server.state.tickets.get(ticketId).getAsJsonArray("properties"))
        {
            JsonObject p = e.getAsJsonObject();
            if (p.get("pid").getAsLong() == pid && name.equals(p.get("n").getAsString()))
            {
                return p.get("v");
            }
        }
        return null;
    }
}
