package com.briroto.harness;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/**
 * Each test gets a fresh server replacement and a fresh host with the plug-ins loaded; the manager singleton that
 * outlives plug-ins in an app is dropped after each test so that tests do not share it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest
{
    protected StubServer server;
    protected Host host;

    @Before
    public void startHost() throws Exception
    {
        server = StubServer.start("stubs/seed.json");
        host = new Host(System.out);
    }

    @After
    public void stopHost() throws Exception
    {
        call("EnRoutePlugin stop []");
        host.pluginManager.onDestroy();
        server.stop();
        java.lang.reflect.Field instance = com.briroto.enroute.hybrid.android.ManagerWrapper.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs one commands-file line; ${host} is the server replacement's address. */
    protected String call(String line) throws Exception
    {
        return host.run(line.replace("${host}", server.host()));
    }

    /** Starts the manager and logs the agent in, as the app does; returns the listener's callback id. */
    protected String login(String user, String password) throws Exception
    {
        String listener = call("EnRoutePlugin registerListener []");
        call("EnRoutePlugin setBaseUrl [\"${host}\"]");
        call("EnRoutePlugin setAuthenticationMode [1]");
        call("EnRoutePlugin start []");
        host.await(call("EnRoutePlugin loginWithCredentials [\"" + user + "\",\"" + password + "\"]"), "OK", 20);
        return listener;
    }
}
