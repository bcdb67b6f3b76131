package com.briroto.enroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GConfigPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.enroute.hybrid.android.ManagerWrapper;
import com.briroto.harness.EnRouteJobTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Logging levels, the EnRoute diagnostics collector (logs/submit), the core diagnostics attached to the
 * shared tickets (tickets/append_diagnostics), the crash reporter and remote logging.
 */
public class DiagnosticsJobsTest extends EnRouteJobTest
{
    private final Application _app = RuntimeEnvironment.getApplication();

    private JsonObject log(String code)
    {
        synchronized (server.state)
        {
            for (JsonObject item : server.state.logs)
            {
                if (code.equals(item.get("code").getAsString()))
                    return item;
            }
        }
        return null;
    }

    /** The diagnostics rows the server holds for the agent's shared ticket, as text. */
    private String ticketDiagnostics(String owner)
    {
        synchronized (server.state)
        {
            StringBuilder rows = new StringBuilder();
            for (JsonObject ticket : server.state.tickets.values())
            {
                if (owner.equals(ticket.get("$owner").getAsString()) && ticket.has("$diagnostics"))
                    rows.append(ticket.get("$diagnostics"));
            }
            return rows.toString();
        }
    }

    private String aliceUser()
    {
        synchronized (server.state)
        {
            return server.state.agents.get(7L).getAsJsonObject("briroto").get("username").getAsString();
        }
    }

    /**
     * Shares task 42 with a fix, then the app goes to the background, which hands the pending diagnostics to the
     * server post, and comes back, which posts at once.
     */
    private void shareAndLeave(String events) throws Exception
    {
        call("EnRoutePlugin setActive [true]");
        call("EnRoutePlugin startTask [42]");
        awaitFrom(0, events, 20, q("{'events':64,'listener':2"));
        call("location 47.61 -122.33");
        call("EnRoutePlugin setActive [false]");
        call("EnRoutePlugin setActive [true]");
    }

    @Test
    public void diagnosticsReachBothServers() throws Exception
    {
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the app names its own version before it starts the manager, and asks for verbose logs
        ManagerWrapper.instance().manager().setVersion("app", "3.1.4");
        call("EnRoutePlugin overrideLoggingLevels [1, 1]");
        try
        {
            String events = loginWithTasks("alice", "alice-pass");
            waitFor("the app information", 10, () -> null != log("app_info"));
            JsonObject info = log("app_info");
            assertEquals("telemetry", info.get("event_type").getAsString());
            JsonObject versions = info.getAsJsonObject("data").getAsJsonObject("versions");
            assertEquals("3.1.4", versions.get("app").getAsString());
            assertEquals(ManagerWrapper.instance().manager().getSdkVersion(), versions.get("enroute-sdk").getAsString());
            waitFor("the location permission", 10, () -> null != log("app_location_permission"));
            assertEquals("loc_permission_while_in_use", log("app_location_permission").getAsJsonObject("data").get("loc_permission").getAsString());
            // at the verbose level every manager event is written to the log
            assertTrue(ShadowLog.getLogsForTag("Briroto").stream().anyMatch(l -> l.msg.contains("ENROUTE_MANAGER_SYNCED")));

            // the core SDK's own diagnostics go with the shared ticket
            shareAndLeave(events);
            String owner = aliceUser();
            waitFor("the ticket's diagnostics", 10, () -> ticketDiagnostics(owner).contains("\"n\":\"location\""));
            assertTrue(ticketDiagnostics(owner), ticketDiagnostics(owner).contains("\"v\":{\"type\":\"state\",\"value\":\"acquired\"}"));

            // no log line went with them; with remote logging on at level 4, a refused call's warning (4) goes with
            // the next ones, a debug line (3) does not
            assertFalse(ticketDiagnostics(owner).contains("\"n\":\"log\""));
            call("EnRoutePlugin setRemoteLoggingEnabled [true]");
            call("EnRoutePlugin overrideLoggingLevels [1, 4]");
            call("EnRoutePlugin setBaseUrl [\"${host}\"]");
            call("EnRoutePlugin setActive [false]");
            waitFor("the log line", 10, () -> ticketDiagnostics(owner).contains("setBaseUrl() failed: EnRouteManager already started"));
            assertFalse(ticketDiagnostics(owner).contains("[Briroto.setActive]"));
        }
        finally
        {
            call("EnRoutePlugin overrideLoggingLevels [4, 7]");
        }
    }

    @Test
    public void diagnosticDataStaysOnTheDeviceWhenTurnedOff() throws Exception
    {
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ManagerWrapper.instance().manager().setDiagnosticDataEnabled(false);
        String events = loginWithTasks("alice", "alice-pass");
        shareAndLeave(events);
        // the location samples go up; the diagnostics rows, which would go with them, do not
        String owner = aliceUser();
        waitFor("the shared locations", 15, () -> {
            for (JsonObject ticket : server.state.tickets.values())
            {
                if (owner.equals(ticket.get("$owner").getAsString()) && ticket.getAsJsonArray("$locations").size() > 0)
                    return true;
            }
            return false;
        });
        assertEquals("", ticketDiagnostics(owner));
    }

    @Test
    public void coreSdkReportsACrashWithTheSharedTicket() throws Exception
    {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // an app using the core SDK on its own keeps the crash handler on (EnRoute turns it off)
        CoreFactory.enableSignalHandlers(true);
        GBrirotoPrivate briroto = (GBrirotoPrivate) LibFactory.createBriroto(HalFactory.createContextHolder(_app), server.host(), "stub-api-key", null);
        try
        {
            briroto.getConsentManager().exemptFromConsent(true);
            briroto.start();
            GTicket ticket = BrirotoFactory.createTicket(3600000, "On my way", BrirotoFactory.createPlace(47.6205, -122.3493, "Seattle Center"));
            ticket.addInvite(BrirotoFactory.createInvite(6, null, null));
            briroto.sendTicket(ticket);
            for (int ii = 0; ii < 200 && null == ticket.getId(); ++ii)
                host.waitSeconds(0.05);

            Thread worker = new Thread(() -> { throw new IllegalStateException("worker failed"); });
            worker.start();
            worker.join();
            waitFor("the crash report", 10, () -> {
                JsonObject stored = server.state.tickets.get(ticket.getId());
                if (null == stored || !stored.has("$diagnostics"))
                    return false;
                for (JsonElement rows : stored.getAsJsonArray("$diagnostics"))
                {
                    if (rows.toString().contains("\"v\":{\"type\":\"crash\"}"))
                        return true;
                }
                return false;
            });
            assertFalse(ticket.getId().isEmpty());

            // with remote logging on, a warning is kept until the stop sends it; one said while consent is revoked
            // is not kept
            GConfigPrivate config = (GConfigPrivate) briroto.getConfig();
            config.setRemoteLoggingEnabled(true);
            config.setFileLevel("warning");
            Debug.log(5, "kept until stop");
            briroto.getConsentManager().revokeConsent(0);
            Debug.log(5, "said while revoked");
            briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
            briroto.stop();
            waitFor("the rows sent at stop", 10, () -> server.state.tickets.get(ticket.getId()).get("$diagnostics").toString().contains("kept until stop"));
            assertFalse(server.state.tickets.get(ticket.getId()).get("$diagnostics").toString().contains("said while revoked"));
        }
        finally
        {
            briroto.stop();
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
