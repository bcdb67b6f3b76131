/*
 * Gives the library a track's two raw location lists, the full list and the new list, each
 * readable and replaceable as a GLinkedList of GLocation. It also holds source, distance, encode
 * and decode. Adding and merging both take a minimum time delta, and trim takes the current time,
 * a trim flag and a freshness span.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GLinkedList;

/**
 * Library-side view of a track: its raw location lists, trimming and merging.
 */
public interface GTrackPrivate extends GTrack
{
    void encode(GPrimitive obj, int verbosity);
    void decode(GPrimitive obj);

    int length();
    int getSource();
    void setSource(int source);
    void setDistance(int distance);
    void calculateDistance();

    GLinkedList<GLocation> getLocationsRaw();
    void setLocations(GLinkedList<GLocation> locations);
    GLinkedList<GLocation> getNewLocationsRaw();
    void setNewLocations(GLinkedList<GLocation> locations);

    /**
     * add returns a boolean and takes a minimum time delta, while addCore takes only the location
     * and returns nothing.
     */
    boolean add(GLocation loc, long minTimeDelta);
    void addCore(GLocation loc);
    void merge(GTrack src, long minTimeDelta);
    boolean trim(long now, boolean trim, long freshness);
}
