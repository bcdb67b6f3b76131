package com.briroto.android.lib;

import com.briroto.android.core.GLocationProfile;

/**
 * Settings handed to a location provider: which sources to use (bit mask), the mode, priority,
 * update frequency and distance filter, and the accuracy wanted.
 */
public class LocationProfile implements GLocationProfile
{
    public LocationProfile()
    {
    }

    @Override
    public int getProfile()
    {
        return m_profile;
    }

    public void setProfile(int profile)
    {
        m_profile = profile;
    }

    @Override
    public int getMode()
    {
        return m_mode;
    }

    public void setMode(int mode)
    {
        m_mode = mode;
    }

    @Override
    public int getSource()
    {
        return m_source;
    }

    public void setSource(int source)
    {
        m_source = source;
    }

    @Override
    public int getPriority()
    {
        return m_priority;
    }

    public void setPriority(int priority)
    {
        m_priority = priority;
    }

    @Override
    public double getDistance()
    {
        return m_distance;
    }

    public void setDistance(double distance)
    {
        m_distance = distance;
    }

    @Override
    public long getFrequency()
    {
        return m_frequency;
    }

    public void setFrequency(int frequency)
    {
        m_frequency = frequency;
    }

    /**
     * No setter is used, so the accuracy stays 0 and callers fall back to the distance.
     */
    @Override
    public double getAccuracy()
    {
        return m_accuracy;
    }

    private int m_profile;
    private int m_mode;
    private int m_source;
    private int m_priority;
    private double m_distance;
    private long m_frequency;
    private double m_accuracy;
}
