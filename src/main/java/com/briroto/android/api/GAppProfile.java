/*
 * Describes the application that owns a ticket, which can be compared with other objects and
 * written to or read from a primitive.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * The application that owns a ticket.
 */
public interface GAppProfile extends GCommon
{
    String getId();

    String getName();

    GImage getIcon();

    /**
     * Takes any GCommon, so the argument need not be another app profile.
     */
    boolean isEqual(GCommon other);

    void encode(GPrimitive primitive, int flags);

    void decode(GPrimitive primitive);
}
