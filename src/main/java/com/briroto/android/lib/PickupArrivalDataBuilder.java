/*
 * Collects pickup arrival details: the constructor starts from an empty PickupArrivalDataImpl or
 * from the clone() of an existing value, and each setter writes straight into that one object.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPickupArrivalData;
import com.briroto.android.api.GPickupArrivalDataBuilder;

public class PickupArrivalDataBuilder implements GPickupArrivalDataBuilder
{
    public PickupArrivalDataBuilder(GPickupArrivalData data)
    {
        if (null == data) {
            pickupArrivalData = new PickupArrivalDataImpl();
        } else {
            // The cast requires the given data to implement GPickupArrivalDataPrivate; any other
            // implementation throws ClassCastException.
            pickupArrivalData = ((GPickupArrivalDataPrivate)data).clone();
        }
    }

    // GPickupArrivalDataBuilder
    @Override
    public GPickupArrivalData getPickupArrivalData()
    {
        // Returns the builder's own object, so setters called afterwards still change it.
        return pickupArrivalData;
    }

    @Override
    public void setCarColor(String carColor)
    {
        pickupArrivalData.setCarColor(carColor);
    }

    @Override
    public void setCarMake(String carMake)
    {
        pickupArrivalData.setCarMake(carMake);
    }

    @Override
    public void setCarModel(String carModel)
    {
        pickupArrivalData.setCarModel(carModel);
    }

    @Override
    public void setLicensePlate(String licensePlate)
    {
        pickupArrivalData.setLicensePlate(licensePlate);
    }

    @Override
    public void setPickupInStore(boolean instore)
    {
        pickupArrivalData.setPickupInStore(instore);
    }

    @Override
    public void setStallLabel(String stallLabel)
    {
        pickupArrivalData.setStallLabel(stallLabel);
    }


    private GPickupArrivalDataPrivate pickupArrivalData;
}
