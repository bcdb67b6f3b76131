package com.briroto.android.lib;

import com.briroto.android.api.GHandoffManager;
import com.briroto.android.core.GPrimitive;

/**
 * Library-side view of the handoff manager: the active provider and its configuration.
 */
public interface GHandoffManagerPrivate extends GHandoffManager
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean active);

    void setHandoffProvider(GHandoffProviderPrivate provider);
    boolean forceHandoffProvider(String providerId, GPrimitive config);
    boolean disableHandoffProvider();
    void overrideProviderConfig(String provider, GPrimitive config);
}
