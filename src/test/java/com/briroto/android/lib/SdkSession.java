package com.briroto.android.lib;

import com.briroto.harness.EnRouteJobTest;
import com.briroto.enroute.hybrid.android.ManagerWrapper;
import com.google.gson.JsonObject;

/**
 * Logs an agent in through the plug-in, as the app does, and hands the tests the SDK's central
 * object. Server state is read and changed under the server's lock (waitFor).
 */
abstract class SdkSession extends EnRouteJobTest
{
    protected GBrirotoPrivate briroto;

    /** Logs in and waits for the platform sync; an active (foreground) app also polls what it tracks. */
    protected GBrirotoPrivate start(String user, String password, boolean active) throws Exception
    {
        String listener = login(user, password);
        host.await(listener, "{\\\"events\\\":16,", 20);
        if (active)
        {
            call("EnRoutePlugin setActive [true]");
        }
        briroto = (GBrirotoPrivate)ManagerWrapper.instance().manager().getBriroto();
        return briroto;
    }

    /** The logged-in agent's user on the SDK server. */
    protected JsonObject serverSelf()
    {
        return server.state.users.get(briroto.getUserManager().getSelf().getId());
    }

    /**
     * Calls the SDK server as another user (the way that user's own app would), and returns the
     * answer's body.
     */
    protected String callAs(JsonObject user, String method, String path, String body) throws Exception
    {
        String token = "token-" + user.get("id").getAsString();
        synchronized (server.state)
        {
            server.state.coreTokens.put(token, new String[] {user.get("id").getAsString(), Long.toString(System.currentTimeMillis() + 3600000)});
        }
        javax.net.ssl.HttpsURLConnection connection = (javax.net.ssl.HttpsURLConnection)new java.net.URL("https://" + server.host() + "/v2/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (null != body)
        {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Lets the main looper's clock jump ahead, e.g. past a poll interval. */
    protected void skip(int seconds)
    {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }
}
