package com.briroto.android.lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.hal.HalFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * Base of the tests that use the SDK the way an app without the EnRoute layer does: it creates the central object
 * for the server replacement with the organization's API key, lets it make its own account, and starts it. Events of
 * the sinks a test listens to are kept as "type/code" for waiting on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CoreSdkTest
{
    protected StubServer server;
    protected GBrirotoPrivate briroto;
    protected final List<String> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception
    {
        server = StubServer.start("stubs/seed.json");
    }

    @After
    public void stopAll() throws Exception
    {
        if (null != briroto)
        {
            briroto.stop();
            idle(0.1);
        }
        server.stop();
    }

    /** A fresh central object for the server replacement, not started yet. */
    protected GBrirotoPrivate create()
    {
        String apiKey = server.state.org.get("briroto_api_key").getAsString();
        briroto = (GBrirotoPrivate) LibFactory.createBriroto(HalFactory.createContextHolder(RuntimeEnvironment.getApplication()),
                server.host(), apiKey, null);
        return briroto;
    }

    /** Creates, exempts from consent (as EnRoute does), starts and waits until the account is logged in. */
    protected GBrirotoPrivate startLoggedIn() throws Exception
    {
        create();
        return startCreated();
    }

    /** Exempts the created central object from consent, starts it and waits until the account is logged in. */
    protected GBrirotoPrivate startCreated() throws Exception
    {
        briroto.getConsentManager().exemptFromConsent(true);
        listen(briroto);
        briroto.setActive(true);
        briroto.start();
        await("1/4");
        return briroto;
    }

    /** Records the events of the sink as "type/code". */
    protected void listen(GEventSink sink)
    {
        sink.addListener(new GEventListener()
        {
            @Override
            public void eventsOccurred(GBriroto source, int type, int code, Object extra)
            {
                synchronized (events)
                {
                    events.add(type + "/" + code);
                }
            }
        });
    }

    /** Waits for an event "type/code", or "type/bits" matched as a mask, while the main looper runs. */
    protected void await(String event) throws Exception
    {
        String[] parts = event.split("/");
        int type = Integer.parseInt(parts[0]);
        int bits = Integer.decode(parts[1]);
        until(event, () -> {
            synchronized (events)
            {
                for (String e : events)
                {
                    String[] p = e.split("/");
                    if (Integer.parseInt(p[0]) == type && (Integer.parseInt(p[1]) & bits) == bits)
                    {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    protected boolean seen(String event)
    {
        synchronized (events)
        {
            return events.contains(event);
        }
    }

    /** Waits up to 20 s for the condition while the main looper runs. */
    protected void until(String what, BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what + "; events " + events);
            }
            idle(0.02);
        }
    }

    /** Lets the main looper run for the given time; its clock keeps pace. */
    protected void idle(double seconds) throws Exception
    {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        while (System.currentTimeMillis() < end);
    }
}
