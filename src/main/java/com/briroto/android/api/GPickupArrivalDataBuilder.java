/*
 * Collects a customer's arrival details for a curbside pickup through the setters;
 * getPickupArrivalData then returns them as one arrival data object.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Builds the arrival data of a pickup.
 */
public interface GPickupArrivalDataBuilder extends GCommon
{
    void setCarMake(String carMake);

    void setCarModel(String carModel);

    void setCarColor(String carColor);

    void setLicensePlate(String licensePlate);

    void setStallLabel(String stallLabel);

    void setPickupInStore(boolean inStore);

    GPickupArrivalData getPickupArrivalData();
}
