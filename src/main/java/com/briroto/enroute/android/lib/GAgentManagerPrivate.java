package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GAgentManager;
import com.briroto.enroute.android.api.GOrganization;

/**
 * Enroute agent manager private interface.
 */
public interface GAgentManagerPrivate extends GAgentManager
{
    /**
     * Start this manager.
     *
     * @param   org     Associated organization.
     *
     * @return  True if this operation succeeded.  Otherwise, false.
     */
    boolean start(final GOrganization org);

    /**
     * Stop running this manager.
     *
     */
    void stop();
}
