package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Hears the outcome of a server status check.
 */
public interface GApiStatusListener extends GCommon
{
    void statusUpdated(boolean isOnline);
}
