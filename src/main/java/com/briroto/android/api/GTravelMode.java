package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * How a ticket's owner travels, used for routing and ETAs.
 */
public interface GTravelMode extends GCommon
{
    /**
     * Returns the mode (drive, cycle, walk, transit...).
     */
    int getMode();

    /**
     * Returns the mode settings, or null.
     */
    GPrimitive getSettings();

    boolean isEqual(GCommon other);

    void encode(GPrimitive primitive, int flags);

    void decode(GPrimitive primitive);
}
