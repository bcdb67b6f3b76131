package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * The pickup hours of one day.
 */
public interface GPickupDay extends GCommon
{
    /**
     * Returns the opening time, or null.
     */
    String getStart();

    /**
     * Returns the closing time, or null.
     */
    String getEnd();
}
