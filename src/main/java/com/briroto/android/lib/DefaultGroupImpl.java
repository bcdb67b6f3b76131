package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * The group that is always there, holding whoever is shared with outside any named group. It has
 * no id, is ready from the start and is never stored.
 */
class DefaultGroupImpl extends GroupImpl
{
    public DefaultGroupImpl()
    {
        setName(Helpers.staticString("default"));
        setState(4);
    }

    @Override
    public void encode(GPrimitive item, int flags)
    {
    }
}
