/*
 * Library-side view of an active agent: its id and agent record, the sessions added to it, and a
 * tracking flag read by isTracking and set by setTracking.
 */
package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GActiveAgent;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GSession;

/**
 * Library-internal operations on an active agent.
 */
public interface GActiveAgentPrivate extends GActiveAgent
{
    long getAgentId();

    GAgent getAgent();

    void updateAgent(GAgent agent);

    void addSession(GSession session);

    boolean isTracking();

    boolean setTracking(boolean tracking);
}
