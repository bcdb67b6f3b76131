package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Arrival detection from the device's own fixes. On every new location (platform event 1, bit
 * 0x100) each tracked ticket's destination is measured; a ticket has arrived once a fix no less
 * accurate than "accuracy" (200 m by default) lies within "radius" (100 m by default) of it. The
 * arrival is reported once and ends the tracking of that ticket.
 */
class AutoArrivalTracker implements ArrivalMonitor
{
    public AutoArrivalTracker()
    {
        m_radius = DEFAULT_RADIUS;
        m_accuracy = DEFAULT_ACCURACY;
    }

    // BrirotoComponent
    @Override
    public void start(GBriroto briroto)
    {
        m_briroto = (GBrirotoPrivate)briroto;
        m_tickets = new GHashtable<String, GTicketPrivate>();

        m_locationListener = new LocationListener(Helpers.wrapThis(this));
        m_briroto.addListener(m_locationListener);
    }

    // BrirotoComponent
    @Override
    public void stop()
    {
        reset();
        m_briroto.removeListener(m_locationListener);
        m_locationListener = null;
        m_tickets = null;
        m_briroto = null;
    }

    @Override
    public void setConfig(GPrimitive config)
    {
        String radius = Helpers.staticString("radius");
        if (config.hasKey(radius))
        {
            m_radius = config.getLong(radius);
        }
        String accuracy = Helpers.staticString("accuracy");
        if (config.hasKey(accuracy))
        {
            m_accuracy = config.getLong(accuracy);
        }
    }

    @Override
    public void setListener(ServiceListener listener)
    {
        m_serviceListener = listener;
    }

    /**
     * Tickets without a destination are not tracked. A ticket already at its destination is
     * reported at once.
     */
    @Override
    public void addTicket(GTicket ticket)
    {
        GTicketPrivate ticketPrivate = (GTicketPrivate)ticket;
        if (null == ticketPrivate.getDestination())
        {
            return;
        }

        m_tickets.put(ticketPrivate.getId(), ticketPrivate);

        GLocation location = m_briroto.getLocationManager().getLocation();
        if (null != location)
        {
            checkTicket(ticketPrivate, location);
        }
    }

    @Override
    public void removeTicket(GTicket ticket)
    {
        String id = ticket.getId();
        if (null != id)
        {
            m_tickets.remove(id);
        }
    }

    @Override
    public void reset()
    {
        m_tickets.clear();
    }

    private void onLocation()
    {
        if (null == m_tickets)
        {
            return;
        }
        GLocation location = m_briroto.getLocationManager().getLocation();
        if (null == location)
        {
            return;
        }

        // Collected first, since an arrival removes its ticket from the table.
        GVector<GTicketPrivate> tickets = new GVector<GTicketPrivate>();
        Enumeration<String> ids = m_tickets.keys();
        while (ids.hasMoreElements())
        {
            tickets.addElement(m_tickets.get(ids.nextElement()));
        }
        for (int ii = 0, count = tickets.length(); ii < count; ++ii)
        {
            checkTicket(tickets.at(ii), location);
        }
    }

    private void checkTicket(GTicketPrivate ticket, GLocation location)
    {
        // Fixes worse than the accuracy limit decide nothing.
        if (location.hasHAccuracy() && (location.getHAccuracy() > m_accuracy))
        {
            return;
        }

        GPlace destination = ticket.getDestination();
        if (null == destination)
        {
            return;
        }
        double distance = Location.distance(location.getLatitude(), location.getLongitude(),
                                            destination.getLatitude(), destination.getLongitude());
        if (distance > m_radius)
        {
            return;
        }

        m_tickets.remove(ticket.getId());

        Debug.log(1, "[Ticket arrival triggered] Provider: AutoArrivalTracker");
        m_briroto.getDiagnosticsManager().logEvent(ticket,
                Helpers.staticString("arrival_detection"),
                Helpers.staticString("auto_arrival_tracker"),
                Helpers.staticString("arrival_detected"),
                43L);
        if (null != m_serviceListener)
        {
            m_serviceListener.ticketArrived(ticket);
        }
    }

    /**
     * Platform events of type 1 with the location bit (0x100) mean a new fix is available.
     */
    private static class LocationListener implements GEventListener
    {
        public LocationListener(AutoArrivalTracker owner)
        {
            m_owner = owner;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int events, Object extra)
        {
            if ((1 == type) && (0 != (events & 0x100)))
            {
                m_owner.onLocation();
            }
        }

        private AutoArrivalTracker m_owner;
    }

    private static final long DEFAULT_RADIUS = 100L;
    private static final long DEFAULT_ACCURACY = 200L;

    private GBrirotoPrivate m_briroto;
    private ServiceListener m_serviceListener;
    private LocationListener m_locationListener;
    private GHashtable<String, GTicketPrivate> m_tickets;
    private long m_radius;
    private long m_accuracy;
}
