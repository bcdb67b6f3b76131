package com.briroto.android.lib;

import com.briroto.android.api.GHandoffProvider;
import com.briroto.android.core.GPrimitive;

/**
 * Library-side view of a handoff provider, as the handoff manager drives it.
 */
public interface GHandoffProviderPrivate extends GHandoffProvider
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean active);

    GPrimitive getConfig();
    void setProfile(GPrimitive config);
    boolean isForceable();
    void activateProvider();
    void deactivateProvider();
}
