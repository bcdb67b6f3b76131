package com.briroto.android.api;

import com.briroto.android.core.GLatLng;

/**
 * One directions query: from an origin to a destination. Its listeners hear when the answer
 * arrives.
 */
public interface GDirections extends GEventSink
{
    GLatLng getOrigin();

    GLatLng getDestination();

    int getTravelMode();

    /**
     * Returns the state of the query.
     */
    int getState();

    /**
     * Returns the travel time, in milliseconds.
     */
    long getEta();

    /**
     * Returns the route found, or null.
     */
    GTrack getTrack();
}
