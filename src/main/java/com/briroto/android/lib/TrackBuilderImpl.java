/*
 * Builds a location track by forwarding each call to one LocationTrack created at construction.
 * getTrack returns that same object, so locations added, or distance or source set, after the call
 * change a track the caller already holds.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTrackBuilder;
import com.briroto.android.core.GLocation;

class TrackBuilderImpl
        implements GTrackBuilder
{
    public TrackBuilderImpl()
    {
        m_track = new LocationTrack();
    }

    //---------------------------------------------------------------------------------------------
    // GTrackBuilder Interface
    //---------------------------------------------------------------------------------------------

    @Override
    public void addLocation(GLocation loc)
    {
        m_track.addCore(loc);
    }

    @Override
    public void calculateDistance()
    {
        m_track.calculateDistance();
    }

    @Override
    public GTrack getTrack()
    {
        return m_track;
    }

    @Override
    public void setDistance(int distance)
    {
        // The value is passed straight to the track, just as setSource does.
        m_track.setDistance(distance);
    }

    @Override
    public void setSource(int source)
    {
        m_track.setSource(source);
    }

    //---------------------------------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------------------------------

    private GTrackPrivate m_track;
}
