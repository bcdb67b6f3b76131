package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Decides which tickets are monitored to expire on arrival.
 */
public interface GXoAListener extends GCommon
{
    /**
     * @return true if the ticket should expire on arrival at its destination.
     */
    boolean shouldMonitorTicket(GTicket ticket);
}
