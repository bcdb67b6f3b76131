package com.briroto.android.lib;

import com.briroto.android.api.GPickupArrivalData;

/**
 * Library-side view of pickup arrival data, as the builder fills it.
 */
public interface GPickupArrivalDataPrivate extends GPickupArrivalData
{
    GPickupArrivalDataPrivate clone();

    void setStallLabel(String stallLabel);
    void setLicensePlate(String licensePlate);
    void setCarMake(String carMake);
    void setCarModel(String carModel);
    void setCarColor(String carColor);
    void setPickupInStore(boolean instore);
}
