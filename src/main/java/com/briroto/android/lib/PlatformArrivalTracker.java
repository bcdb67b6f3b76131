package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Arrival detection through the platform's region monitoring. Each tracked ticket gets a circle
 * around its destination (config "radius", 100 m by default), set as the ticket's XoA region and
 * monitored by the location manager. Entering the circle reports the arrival once and ends the
 * tracking of that ticket.
 */
class PlatformArrivalTracker implements ArrivalMonitor
{
    public PlatformArrivalTracker()
    {
        m_radius = DEFAULT_RADIUS;
    }

    // BrirotoComponent
    @Override
    public void start(GBriroto briroto)
    {
        m_briroto = (GBrirotoPrivate)briroto;
        m_locationManager = m_briroto.getLocationManagerPrivate();
        m_tickets = new GHashtable<String, GTicketPrivate>();
        m_regions = new GHashtable<String, GRegion>();

        m_regionListener = new RegionListener(Helpers.wrapThis(this));
        m_locationManager.addListener(m_regionListener);
    }

    // BrirotoComponent
    @Override
    public void stop()
    {
        reset();
        m_locationManager.removeListener(m_regionListener);
        m_regionListener = null;
        m_locationManager = null;
        m_tickets = null;
        m_regions = null;
        m_briroto = null;
    }

    /**
     * A new radius applies to tickets added afterwards.
     */
    @Override
    public void setConfig(GPrimitive config)
    {
        String radius = Helpers.staticString("radius");
        if (config.hasKey(radius))
        {
            m_radius = config.getLong(radius);
        }
    }

    @Override
    public void setListener(ServiceListener listener)
    {
        m_serviceListener = listener;
    }

    /**
     * Tickets without a destination are not tracked. Adding a tracked ticket again replaces its
     * circle.
     */
    @Override
    public void addTicket(GTicket ticket)
    {
        GTicketPrivate ticketPrivate = (GTicketPrivate)ticket;
        GPlace destination = ticketPrivate.getDestination();
        if (null == destination)
        {
            return;
        }

        removeTicket(ticket);

        String id = regionId(ticket);
        LocationRegion region = new LocationRegion(destination.getLatitude(), destination.getLongitude(), m_radius, 0.0, id);
        ticketPrivate.setXoaRegion(region);
        m_tickets.put(id, ticketPrivate);
        m_regions.put(id, region);
        m_locationManager.startMonitoring(region);
    }

    @Override
    public void removeTicket(GTicket ticket)
    {
        String id = regionId(ticket);
        GRegion region = m_regions.get(id);
        if (null == region)
        {
            return;
        }

        m_locationManager.stopMonitoring(region);
        m_regions.remove(id);
        GTicketPrivate ticketPrivate = m_tickets.get(id);
        m_tickets.remove(id);
        ticketPrivate.setXoaRegion(null);
    }

    @Override
    public void reset()
    {
        // Collected first, since removeTicket changes the table.
        GVector<GTicketPrivate> tickets = new GVector<GTicketPrivate>();
        Enumeration<String> ids = m_tickets.keys();
        while (ids.hasMoreElements())
        {
            tickets.addElement(m_tickets.get(ids.nextElement()));
        }
        for (int ii = 0, count = tickets.length(); ii < count; ++ii)
        {
            removeTicket(tickets.at(ii));
        }
    }

    /**
     * Regions are matched by id, since a region event may carry a region rebuilt from its id.
     */
    private void onRegionEntered(GRegion region)
    {
        if (null == m_tickets)
        {
            return;
        }
        String id = region.getId();
        GTicketPrivate ticket = (null != id) ? m_tickets.get(id) : null;
        if (null == ticket)
        {
            return;
        }

        removeTicket(ticket);

        Debug.log(1, "[Ticket arrival triggered] Provider: PlatformArrivalTracker");
        m_briroto.getDiagnosticsManager().logEvent(ticket,
                Helpers.staticString("arrival_detection"),
                Helpers.staticString("platform_arrival_tracker"),
                Helpers.staticString("arrival_detected"),
                43L);
        if (null != m_serviceListener)
        {
            m_serviceListener.ticketArrived(ticket);
        }
    }

    private static String regionId(GTicket ticket)
    {
        return Helpers.staticString("xoa:") + ticket.getId();
    }

    /**
     * Location manager events of type 8 with the entered bit (0x10) carry the region.
     */
    private static class RegionListener implements GEventListener
    {
        public RegionListener(PlatformArrivalTracker owner)
        {
            m_owner = owner;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int events, Object extra)
        {
            if ((8 == type) && (0 != (events & 0x10)) && (extra instanceof GRegion))
            {
                m_owner.onRegionEntered((GRegion)extra);
            }
        }

        private PlatformArrivalTracker m_owner;
    }

    private static final long DEFAULT_RADIUS = 100L;

    private GBrirotoPrivate m_briroto;
    private GLocationManagerPrivate m_locationManager;
    private ServiceListener m_serviceListener;
    private RegionListener m_regionListener;
    private GHashtable<String, GTicketPrivate> m_tickets;
    private GHashtable<String, GRegion> m_regions;
    private long m_radius;
}
