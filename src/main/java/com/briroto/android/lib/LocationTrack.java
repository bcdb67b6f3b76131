package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GList;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Class keeps track of locations.
 */
class LocationTrack implements GTrackPrivate {
    /**
     * Constructor
     *
     * @param source specifies the source of the locations of this track
     */
    public LocationTrack(int source) {
        m_source = source;
        m_distance = 0;
    }

    public LocationTrack() {
        m_source = DEFAULT_SOURCE;
        m_distance = 0;
    }

    /**
     * Adds a location. The location is not added if its time is earlier than the time of the
     * last added location.
     *
     * @param loc          to add to the breadcrumb
     * @param minTimeDelta must be positive for the location to be added
     */
    @Override
    public boolean add(GLocation loc, long minTimeDelta) {
        // reject non-positive deltas
        if (minTimeDelta <= 0) {
            // Only the sign of minTimeDelta is checked here. Its size plays no other part in this
            // method.
            return false;
        }

        // just in case...
        long newTime = loc.getTime();
        // Equal timestamps pass, so two fixes with the same time are both kept. Only strictly
        // older ones are rejected, and since m_lastTime starts at 0, a negative time is always
        // rejected.
        if (newTime < m_lastTime) {
            return false;
        }
        m_lastTime = newTime;

        // time checks out
        m_locations.addLast(loc);
        return true;
    }

    @Override
    public void addCore(GLocation loc) {
        // Appends without the time check and without updating m_lastTime, so a later add still
        // compares against the last time accepted by add.
        m_locations.addLast(loc);
    }

    @Override
    public GList<GLocation> getLocations() {
        // Returns the live list itself, so changes made by callers change this track.
        return m_locations;
    }

    @Override
    public GLinkedList<GLocation> getLocationsRaw() {
        return m_locations;
    }

    @Override
    public GList<GLocation> getNewLocations() {
        return m_newLocations;
    }

    @Override
    public GLinkedList<GLocation> getNewLocationsRaw() {
        return m_newLocations;
    }

    /**
     * @return the source of the locations in this track.
     */
    @Override
    public int getSource() {
        return m_source;
    }

    /**
     * Method is used to merge locations from another track into this one. Locations are added
     * through <code>add</code>, which rejects locations older than the last added one.
     *
     * @param src          track from whom locations will be merged into this track
     * @param minTimeDelta passed on to <code>add</code>
     */
    @Override
    public void merge(GTrack src, long minTimeDelta) {
        // Simply walk through and add locations to this ticket using the add method - we want to
        // use this method because it will do time checks.
        Enumeration<GLocation> locEnum;
        GLocation loc;

        // set the new locations to the source, then merge them in
        m_newLocations = ((LocationTrack) src).m_locations;

        locEnum = m_newLocations.elements();
        while (locEnum.hasMoreElements()) {
            loc = locEnum.nextElement();
            // Rejected locations are not removed from m_newLocations, so it can hold more entries
            // than were actually appended here.
            add(loc, minTimeDelta);
        }
    }

    /**
     * @return the length of the track, which at the moment is just a count of the locations.
     */
    @Override
    public int length() {
        return m_locations.size();
    }

    /**
     * Trims the array of the locations so that it does not contain any entries older than the
     * period of time specified by freshness.
     *
     * @param now      current time
     * @param trim     if true every location that is not newer than now is thrown away
     * @param freshness the age in milliseconds of the oldest location to be kept.
     * @return true if trimming was done, false if it wasn't.
     */
    @Override
    public boolean trim(long now, boolean trim, long freshness) {
        boolean trimmed = false;
        GLocation loc;
        long time;

        // just blow through entries. time is always incrementing. so, only the front of the array
        // needs to be removed, so this should be very quick.
        while (!m_locations.isEmpty()) {
            // Stops at the first location young enough to keep, so this relies on the list being
            // in time order. addCore, decode and setLocations do not enforce that order.
            loc = m_locations.getFirst();

            time = loc.getTime();
            // A location stamped after now gets age -1 and is never removed, even when trim is
            // true. For example, now=1000 and time=1500 ends the loop.
            if (now >= time) {
                time = now - time;
            } else {
                time = -1;
            }
            // if this location is too old, dump it.
            if (time >= (trim ? 0 : freshness)) {
                // list is ordered oldest to newest, so first is the oldest.
                m_locations.removeFirst();

                // the trim did something.
                trimmed = true;
            } else {
                // list is sorted, so if this is not too old, than we are done.
                break;
            }
        }

        return trimmed;
    }

    /**
     * Sets the list of locations.
     *
     * @param locations is a linked list of locations
     */
    @Override
    public void setLocations(GLinkedList<GLocation> locations) {
        m_locations = locations;
    }

    @Override
    public void setNewLocations(GLinkedList<GLocation> locations) {
        m_newLocations = locations;
    }

    /**
     * Sets the source of the track.
     *
     * @param source of the locations in this track
     */
    @Override
    public void setSource(int source) {
        m_source = source;
    }

    @Override
    public void decode(GPrimitive obj) {
        // A missing "locs" key leaves the list untouched. Decoded entries are appended after any
        // existing ones, and m_lastTime is not updated.
        GPrimitive locs = obj.get(Helpers.staticString("locs"));
        if (locs != null) {
            int size = locs.size();
            for (int i = 0; i < size; ++i) {
                GPrimitive loc = locs.get(i);
                GLocationPrivate l = new Location();
                l.decode(loc);
                m_locations.addLast(l);
            }
        }
    }

    @Override
    public void encode(GPrimitive obj, int verbosity) {
        // Each location is encoded into its own Primitive(2) and collected under "locs", the same
        // key decode reads.
        GPrimitive allLocs = new Primitive(1);
        for (Enumeration<GLocation> iter = m_locations.elements(); iter.hasMoreElements(); ) {
            GLocationPrivate loc = (GLocationPrivate)iter.nextElement();

            GPrimitive obj2 = new Primitive(2);
            loc.encode(obj2, verbosity);
            allLocs.put(obj2);
        }
        obj.put(Helpers.staticString("locs"), allLocs);
    }

    @Override
    public int getDistance() {
        return m_distance;
    }

    @Override
    public void setDistance(int distance)
    {
        m_distance = distance;
    }

    @Override
    public void calculateDistance() {
        // With fewer than two locations, m_distance keeps its previous value instead of being
        // reset to 0.
        int num = m_locations.size();
        if (num >= 2) {
            GLocation prev;
            GLocation curr;
            float distance = 0.0f;

            // Iterate
            Enumeration<GLocation> e = m_locations.elements();
            prev = e.nextElement();
            while (e.hasMoreElements()) {
                curr = e.nextElement();
                // Sums the leg distances in list order as a float and then truncates. For example,
                // legs of 10.6 and 20.7 total 31.3, which is stored as 31.
                distance += curr.distanceTo(prev);
                prev = curr;
            }
            m_distance = (int) distance;
        }
    }



    //=========================================================================
    // Definitions
    //=========================================================================

    public final static int DEFAULT_SOURCE = 0;


    //=========================================================================
    // Private Members
    //=========================================================================

    private GLinkedList<GLocation>  m_locations;    // List of locations used by breadcrumb
    private GLinkedList<GLocation>  m_newLocations; // List of locations just merged into breadcrumb
    private long                    m_lastTime;     // Last time record added
    private int                     m_distance;     // Distance travelled
    private int                     m_source;       // Track source


    //=========================================================================
    // Initialization
    //=========================================================================

    {
        // Runs before either constructor body, so m_locations is never null after construction.
        // m_newLocations stays null until merge or setNewLocations is called.
        m_locations = new GLinkedList<GLocation>();
        m_lastTime = 0;
    }
}
