/*
 * Package-private session interface that adds merge and setters for the task vector, completion
 * reason and integer state. It also has a get/set pair that attaches a GSessionFlowManager to the
 * session.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;

interface GSessionPrivate extends GSession {
    public void merge(GSession session);

    public void setTasks(GVector<GTask> tasks);

    public void setSessionFlowManager(GSessionFlowManager manager);

    public GSessionFlowManager getSessionFlowManager();

    public void setCompletionReason(int reason);

    public void setState(int state);
}
