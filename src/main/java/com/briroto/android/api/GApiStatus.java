package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Checks whether the server can be reached.
 */
public interface GApiStatus extends GCommon
{
    /**
     * Starts a check; the listener hears the outcome.
     *
     * @return false if the check could not start.
     */
    boolean checkStatus(GApiStatusListener listener);
}
