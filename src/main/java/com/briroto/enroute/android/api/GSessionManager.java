package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.toolbox.listener.GSource;

/**
 * The interface for services for sessions
 */
public interface GSessionManager extends GSource
{
    /**
     * Refreshes the session manager
     */
    void refresh();

    /**
     * Returns the array of sessions being tracked and handled by this service
     *
     * @return the array of sessions
     */
    GArray<GSession> getSessions();

    /**
     * Starts a tracking session
     *
     * @param session the session to start
     * @return true if successful
     */
    boolean startSession(GSession session);

    /**
     * Returns the session with a matching id in the managers tracking store
     *
     * @param id a unique identifier
     * @return the session if found
     */
    GSession findSessionById(long id);

    /**
     * Marks the task of the session as being arrived by the agent.
     *
     * @param session the session that is expected to be advanced to the provided task
     * @param task    task being arrived at
     * @return true if successfully advanced
     */
    boolean arriveTaskForSession(GSession session, GTask task);

    /**
     * Marks the task of the session as being departed by the agent.
     *
     * @param session the session that is expected to be advanced to the provided task
     * @param task    task being departed from
     * @param reason  departure description
     * @return true if successfully advanced
     */
    boolean departTaskForSession(GSession session, GTask task, String reason);

    /**
     * Completes the session.
     *
     * @param session the session to complete
     * @return true if successfully gracefully completed
     */
    boolean completeSession(GSession session);

    /**
     * Whether any sessions are currently active
     * @return active state
     */
    boolean anyActiveSessions();

    /**
     * Whether service has been started.
     * @return started
     */
    boolean isStarted();
}
