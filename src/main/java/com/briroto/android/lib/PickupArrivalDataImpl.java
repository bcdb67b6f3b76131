/*
 * Mutable holder for a customer's pickup arrival details, with plain getters and setters and a
 * clone that copies every field into a new instance. Nothing is validated: any value, null
 * included, is stored as given.
 */
package com.briroto.android.lib;

/**
 * What a customer tells about their arrival for a pickup: stall, car and whether they come into
 * the store.
 */
class PickupArrivalDataImpl implements GPickupArrivalDataPrivate
{
    /**
     * All text fields start null and pickup in store starts false until a setter is called.
     */
    public PickupArrivalDataImpl()
    {
    }

    @Override
    public GPickupArrivalDataPrivate clone()
    {
        // Strings are immutable, so copying the references is enough for the copy and the original
        // to change independently through their setters.
        PickupArrivalDataImpl data = new PickupArrivalDataImpl();
        data.m_stallLabel = m_stallLabel;
        data.m_licensePlate = m_licensePlate;
        data.m_carMake = m_carMake;
        data.m_carModel = m_carModel;
        data.m_carColor = m_carColor;
        data.m_pickupInStore = m_pickupInStore;
        return data;
    }

    @Override
    public String getStallLabel()
    {
        return m_stallLabel;
    }

    @Override
    public String getLicensePlate()
    {
        return m_licensePlate;
    }

    @Override
    public String getCarMake()
    {
        return m_carMake;
    }

    @Override
    public String getCarModel()
    {
        return m_carModel;
    }

    @Override
    public String getCarColor()
    {
        return m_carColor;
    }

    @Override
    public boolean isPickupInStore()
    {
        return m_pickupInStore;
    }

    @Override
    public void setStallLabel(String stallLabel)
    {
        m_stallLabel = stallLabel;
    }

    @Override
    public void setLicensePlate(String licensePlate)
    {
        m_licensePlate = licensePlate;
    }

    @Override
    public void setCarMake(String carMake)
    {
        m_carMake = carMake;
    }

    @Override
    public void setCarModel(String carModel)
    {
        m_carModel = carModel;
    }

    @Override
    public void setCarColor(String carColor)
    {
        m_carColor = carColor;
    }

    @Override
    public void setPickupInStore(boolean instore)
    {
        m_pickupInStore = instore;
    }

    private String m_stallLabel;
    private String m_licensePlate;
    private String m_carMake;
    private String m_carModel;
    private String m_carColor;
    /**
     * Defaults to false, so a customer counts as staying with the car unless
     * setPickupInStore(true) is called.
     */
    private boolean m_pickupInStore;
}
