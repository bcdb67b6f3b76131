/*
 * Holds the pickup hours for each weekday, built once from a primitive keyed by lowercase day name
 * and afterwards only read through the getters.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPickupDay;
import com.briroto.android.api.GPickupHours;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class PickupSchedule implements GPickupHours
{
    public PickupSchedule(GPrimitive iter)
    {
        // Each day is looked up separately, so a missing key leaves only that day null.
        m_sunday = parseDay(iter.get(Helpers.staticString("sunday")));
        m_monday = parseDay(iter.get(Helpers.staticString("monday")));
        m_tuesday = parseDay(iter.get(Helpers.staticString("tuesday")));
        m_wednesday = parseDay(iter.get(Helpers.staticString("wednesday")));
        m_thursday = parseDay(iter.get(Helpers.staticString("thursday")));
        m_friday = parseDay(iter.get(Helpers.staticString("friday")));
        m_saturday = parseDay(iter.get(Helpers.staticString("saturday")));
    }

    /**
     * A day given as a string or as an object becomes a PickupDay built from that form. A missing
     * value or any other kind, such as a number, yields null, so callers of the getters must
     * handle null for any day.
     */
    private GPickupDay parseDay(GPrimitive day)
    {
        if (null != day)
        {
            if (day.isString())
            {
                return new PickupDay(day.getString());
            }
            else if (day.isObject())
            {
                return new PickupDay(day);
            }
        }
        return null;
    }

    @Override
    public GPickupDay getFriday()
    {
        return m_friday;
    }

    @Override
    public GPickupDay getMonday()
    {
        return m_monday;
    }

    @Override
    public GPickupDay getSaturday()
    {
        return m_saturday;
    }

    @Override
    public GPickupDay getSunday()
    {
        return m_sunday;
    }

    @Override
    public GPickupDay getThursday()
    {
        return m_thursday;
    }

    @Override
    public GPickupDay getTuesday()
    {
        return m_tuesday;
    }

    @Override
    public GPickupDay getWednesday()
    {
        return m_wednesday;
    }

    //---------------------------------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------------------------------

    private GPickupDay m_sunday;
    private GPickupDay m_monday;
    private GPickupDay m_tuesday;
    private GPickupDay m_wednesday;
    private GPickupDay m_thursday;
    private GPickupDay m_friday;
    private GPickupDay m_saturday;
}
