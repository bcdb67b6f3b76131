package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * What a customer tells about their arrival for a curbside pickup.
 */
public interface GPickupArrivalData extends GCommon
{
    String getCarMake();

    String getCarModel();

    String getCarColor();

    String getLicensePlate();

    /**
     * Returns the label of the parking stall, or null.
     */
    String getStallLabel();

    /**
     * Tells whether the customer comes into the store instead.
     */
    boolean isPickupInStore();
}
