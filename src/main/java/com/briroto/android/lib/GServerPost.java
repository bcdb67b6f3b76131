/*
 * Starts with the GBrirotoPrivate and an account GPrimitive, and holds two kinds of outgoing work,
 * GApiEndpoint calls and GLocation values taken with a time, for later posts. Apart from setActive
 * it has separate offline and paused switches, authentication state with token, base URL and user
 * agent, and post control with timing and an int of events to remember and send.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

/**
 * Batches API endpoints and locations and posts them to the server, keeping the session
 * authenticated.
 */
public interface GServerPost extends GCommon
{
    void start(GBrirotoPrivate briroto, GPrimitive account);
    void stop();
    void setActive(boolean active);
    void setOfflineMode(boolean offline);
    void setPaused(boolean paused);
    boolean isPaused();

    // Authentication

    void authenticate();
    int getAuthState();
    String getAccessToken();
    String getBaseUrl();
    String getUserAgent();

    // Endpoints

    void invokeEndpoint(GApiEndpoint endpoint, boolean startUpload);
    /**
     * This overload adds a force flag; the two-argument form takes only startUpload.
     */
    void invokeEndpoint(GApiEndpoint endpoint, boolean force, boolean startUpload);
    boolean cancelEndpoint(GApiEndpoint endpoint, int timeout);
    boolean removeEndpoint(GApiEndpoint endpoint);
    boolean areEndpointsPartiallyInvoked();

    // Locations

    void addLocation(long now, GLocation location);
    /**
     * Locations have their own pending checks, while haveDataToPost below asks about outgoing data
     * in general.
     */
    boolean haveLocationsToPost();
    int getPendingLocationsCount();
    boolean areLocationsPartiallyUploaded();

    // Posting

    void doPost();
    void doPost(int minimumElapsedTime);
    void schedulePost();
    void resetPostTimer();
    boolean haveDataToPost();
    boolean isPosting();
    long getLastPostTime();
    void rememberEvents(int events);
    void sendEvents();
}
