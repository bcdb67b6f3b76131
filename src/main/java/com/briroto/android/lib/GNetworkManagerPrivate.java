package com.briroto.android.lib;

import com.briroto.android.api.GNetworkManager;
import com.briroto.android.core.GPrimitive;

/**
 * Library-side view of the network manager: request outcomes and push availability.
 */
public interface GNetworkManagerPrivate extends GNetworkManager
{
    void start(GBrirotoPrivate briroto);
    void stop();

    boolean isInitialDataReceived();
    boolean issueHttpRequest(GPrimitive data);
    void requestCompleted(boolean success);
    void updatePushAvailability(int status);
}
