/*
 * Wraps a global-config primitive and returns it unchanged from asPrimitive. The minimum SDK build
 * is read once at construction from a nested client-lib section.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.enroute.android.api.GGlobalConfig;

class GlobalConfig implements GGlobalConfig
{
    private GPrimitive _primitive;
    private int        _minSdkBuild;

    public GlobalConfig(GPrimitive primitive)
    {
        _primitive = primitive;
        // This default of 1 remains when the primitive is null or has no client-lib section.
        _minSdkBuild = 1;

        // A null primitive is still stored, so asPrimitive then returns null.
        if(primitive == null) { return; }

        GPrimitive clientLibConfig = primitive.get(StringLookup.str("client_lib"));
        if(clientLibConfig != null)
        {
            _minSdkBuild = (int) clientLibConfig.getLong(StringLookup.str("min_build"));
        }
    }

    @Override
    public GPrimitive asPrimitive()
    {
        return _primitive;
    }

    @Override
    public int getMinSdkBuild()
    {
        return _minSdkBuild;
    }

}
