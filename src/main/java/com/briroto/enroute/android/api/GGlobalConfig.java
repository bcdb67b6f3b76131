package com.briroto.enroute.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Subscription-level settings returned by GOrganization.getGlobalConfig, separate from the
 * provider settings in GOrgConfig.
 */
public interface GGlobalConfig extends GCommon
{
    /**
     * Minimum SDK build number
     * @return the build number
     */
    int getMinSdkBuild();

    /**
     * Makes a copy of the config in a <code>GPrimitive</code>.
     * @return a primitive copy
     */
    GPrimitive asPrimitive();
}
