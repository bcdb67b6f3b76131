package com.briroto.enroute.android.api;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;

/**
 * An agent of the organization who is on a session now.
 */
public interface GActiveAgent extends GCommon
{
    /**
     * The session the agent is on.
     * @return the session
     */
    GSession getSession();

    /**
     * The ticket the agent shares for the session, once it is viewed.
     * @return the ticket
     */
    GTicket getTicket();
}
