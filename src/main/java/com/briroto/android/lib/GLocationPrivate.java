package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

/**
 * Library-side view of a location: its stored form and the fields set after a fix.
 */
public interface GLocationPrivate extends GLocation
{
    void encode(GPrimitive obj, int verbosity);
    void decode(GPrimitive loc);

    void setTime(long time);
    void setSpeed(float speed);
    void setBearing(float bearing);
}
