/*
 * Runs the SDK under Robolectric against a StubServer seeded from a JSON file, without the session
 * base class's login. The central object comes from LibFactory with the stub host and a fixed key,
 * is exempted from consent and is started. A ticket with a link invite is then sent, and the main
 * looper is pumped until the ticket has a code. The After method stops the SDK first and the
 * server second.
 */
package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GTicket;
import com.briroto.android.hal.HalFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.StubServer;

/**
 * The README's example: the SDK made through its factories against the server replacement, started, a ticket
 * shared and read back from the history manager.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExampleTest
{
    /**
     * Set by the test and read by the After method, so the fields must be assigned before anything
     * can fail.
     */
    private StubServer server;
    private GBrirotoPrivate briroto;

    @Test
    public void sharedTicketComesBackInHistory() throws Exception
    {
        server = StubServer.start("stubs/seed.json");

        briroto = (GBrirotoPrivate) LibFactory.createBriroto(HalFactory.createContextHolder(RuntimeEnvironment.getApplication()),
                server.host(), "stub-api-key", null);
        // The exemption is set before start, while the consent manager can still apply it to
        // startup.
        briroto.getConsentManager().exemptFromConsent(true);
        briroto.start();

        GTicket ticket = BrirotoFactory.createTicket(3600000, "On my way",
                BrirotoFactory.createPlace(47.6205, -122.3493, "Seattle Center"));
        ticket.addInvite(BrirotoFactory.createInvite(6, null, null));   // a link to share
        briroto.sendTicket(ticket);

        // At most 200 rounds of 50 ms real sleep plus 50 ms of looper time, about 10 seconds. The
        // sleep lets the server answer, and idleFor runs the callbacks posted to the main thread.
        for (int ii = 0; ii < 200 && null == ticket.getCode(); ++ii)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertNotNull(ticket.getCode());
        assertEquals(ticket, briroto.getHistoryManager().getTickets().at(0));
        assertEquals("On my way", briroto.getHistoryManager().getTickets().at(0).getMessage());
    }

    @After
    public void stop()
    {
        briroto.stop();
        server.stop();
    }
}
