/*
 * Accepts the organization only when the minimum SDK build in its global config is 300 or lower,
 * so 300 passes and 301 fails.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.hal.GContextHolder;
import com.briroto.enroute.android.api.GOrganization;

class Validator
{
    public static boolean checkAppCompat(GOrganization organization,
                                         GContextHolder contextHolder)
    {
        // check running sdkVersion against minimum for organization
        return (300 >= organization.getGlobalConfig().getMinSdkBuild());
    }
}
