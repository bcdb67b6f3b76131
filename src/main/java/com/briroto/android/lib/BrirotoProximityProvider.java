/*
 * Keeps the monitored regions in a list and, for each region, whether the last fix judged it
 * inside. Each fix passed to locationChanged is stored and checked against every region:
 * checkRegion computes the distance, records the new inside flag at once and, on a change, posts a
 * Transition to the handler. The posted Transition later calls deliver, which drops it if the
 * region has since been stopped or detached, or if no listener is set.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;

/**
 * Region monitoring done in software from the location fixes the location manager accepts. A
 * region is entered when a fix lies within its radius and left when a later fix lies outside; the
 * first fix after monitoring starts only reports an entry. Transitions are delivered to the
 * listener through the handler.
 */
class BrirotoProximityProvider implements GProximityProvider
{
    public BrirotoProximityProvider(GHandler handler)
    {
        m_handler = handler;
        m_regions = new GVector<GRegion>();
        m_inside = new GHashtable<GRegion, Boolean>();
    }

    @Override
    public void setProximityListener(GProximityListener listener)
    {
        m_listener = listener;
    }

    @Override
    public void startMonitoring(GRegion region)
    {
        // A region is held at most once, so each fix judges it once.
        if (m_regions.contains(region))
        {
            return;
        }
        m_regions.addElement(region);

        // Judge the new region against the last fix right away.
        if (null != m_lastLocation)
        {
            // A fix inside posts an entry at once; a fix outside posts nothing, because the region
            // has no prior state yet.
            checkRegion(region, m_lastLocation);
        }
    }

    @Override
    public void startMonitoring(GArray<GRegion> regions)
    {
        for (int ii = 0, count = regions.length(); ii < count; ++ii)
        {
            startMonitoring(regions.at(ii));
        }
    }

    @Override
    public void stopMonitoring(GRegion region)
    {
        m_regions.removeElement(region);
        // Forgetting the inside flag means a region restarted later is treated as never judged, so
        // its next inside fix reports an entry again.
        m_inside.remove(region);
    }

    @Override
    public GArray<GRegion> detachRegions()
    {
        GVector<GRegion> regions = new GVector<GRegion>(m_regions.size());
        for (int ii = 0, count = m_regions.size(); ii < count; ++ii)
        {
            regions.addElement(m_regions.elementAt(ii));
        }
        // Transitions already posted for these regions are dropped by deliver, because the regions
        // are no longer in the list.
        m_regions.removeAllElements();
        m_inside.clear();
        return regions;
    }

    @Override
    public void locationChanged(GLocation location)
    {
        // The fix is stored before the loop so that regions added later are judged against it.
        m_lastLocation = location;
        for (int ii = 0, count = m_regions.size(); ii < count; ++ii)
        {
            checkRegion(m_regions.elementAt(ii), location);
        }
    }

    /**
     * Monitoring runs on the fixes alone, so a lost network changes nothing.
     */
    @Override
    public void onNetworkLost()
    {
    }

    private void checkRegion(GRegion region, GLocation location)
    {
        double radius = region.getRadius();
        double distance = Location.distance(location.getLatitude(), location.getLongitude(),
                                            region.getLatitude(), region.getLongitude());
        // The edge counts as inside: with radius 100 and distance exactly 100, the region is
        // entered.
        boolean inside = (distance <= radius);
        Boolean wasInside = m_inside.get(region);
        // The flag is updated when the fix is judged, not when the transition is delivered, so
        // each change is posted once even while a delivery is pending.
        m_inside.put(region, inside);

        if (inside && !Boolean.TRUE.equals(wasInside))
        {
            m_handler.post(new Transition(this, region, true));
        }
        else if (!inside && Boolean.TRUE.equals(wasInside))
        {
            m_handler.post(new Transition(this, region, false));
        }
    }

    private void deliver(GRegion region, boolean entered)
    {
        // Regions dropped before delivery report nothing.
        if ((null == m_listener) || !m_regions.contains(region))
        {
            return;
        }
        if (entered)
        {
            m_listener.regionEntered(region);
        }
        else
        {
            m_listener.regionLeft(region);
        }
    }

    private static class Transition implements Runnable
    {
        public Transition(BrirotoProximityProvider owner, GRegion region, boolean entered)
        {
            m_owner = owner;
            m_region = region;
            m_entered = entered;
        }

        @Override
        public void run()
        {
            m_owner.deliver(m_region, m_entered);
        }

        private BrirotoProximityProvider m_owner;
        private GRegion m_region;
        private boolean m_entered;
    }

    private GHandler m_handler;
    private GProximityListener m_listener;
    private GVector<GRegion> m_regions;
    private GHashtable<GRegion, Boolean> m_inside;
    private GLocation m_lastLocation;
}
