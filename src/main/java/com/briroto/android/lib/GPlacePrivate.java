package com.briroto.android.lib;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GPrimitive;

/**
 * Library-side view of a place: its stored form.
 */
public interface GPlacePrivate extends GPlace
{
    void encode(GPrimitive primitive, int flags);

    void decode(GPrimitive primitive);
}
