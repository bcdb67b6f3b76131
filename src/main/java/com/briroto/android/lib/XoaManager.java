package com.briroto.android.lib;

import com.briroto.android.api.GConfig;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GXoAListener;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

/**
 * Routes each ticket to up to three arrival trackers (platform, auto, hybrid). A tracker exists
 * only while the current XoA profile has an entry for it. When any tracker reports an arrival, it
 * comes back here through ticketArrived.
 */
class XoaManager implements GEventListener
{
    public XoaManager()
    {
    }

    /**
     * The listener is registered even when the ticket cannot be tracked yet, so later ticket
     * events can retry the start.
     */
    public void addTicket(GTicketPrivate ticket)
    {
        // Add ourselves as a listener for changes to the ticket.
        ticket.addListener(Helpers.wrapThis(this));

        // Attempt to start tracking.
        tryStartTicket(ticket);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // Type 4 events carry the ticket as extra. Several bits can arrive in one call, so each is
        // tested on its own and in this order, with removal last.
        if (type == 4)
        {
            if ((code & 1) != 0)
            {
                tryStartTicket((GTicketPrivate)extra);
            }
            if ((code & 0x40) != 0)
            {
                // Try to start tracking if it's not currently being tracked.
                trackTicket((GTicketPrivate)extra);
            }
            // For tickets that are not ours, this bit only drops the ticket from every tracker.
            if ((code & 0x1000000) != 0)
            {
                // Our own tickets may start tracking. Otherwise, remove the ticket from the trackers.
                GTicketPrivate ticket = (GTicketPrivate)extra;
                if (ticket.isMine())
                {
                    tryStartTicket(ticket);
                }
                else
                {
                    notifyTicketUpdated(ticket);
                }
            }
            // Checked after the start bits, so a call carrying both ends with the ticket removed
            // and no longer listened to.
            if ((code & 2) != 0)
            {
                removeTicket((GTicketPrivate)extra);
            }
        }
        else if (type == 11)
        {
            // The whole profile is re-read, so every tracker is recreated, reconfigured or stopped
            // to match it.
            if ((code & 1) != 0)
            {
                setXoaProfile(m_config.getXoaProfile());
            }
        }
    }

    /**
     * The ticket leaves every tracker before we stop listening, so no later event can re-add it.
     */
    public void removeTicket(GTicketPrivate ticket)
    {
        notifyTicketUpdated(ticket);

        // Remove ourselves as a listener from the ticket.
        ticket.removeListener(Helpers.wrapThis(this));
    }

    /**
     * Must be called after start(), because the update reads the history manager set there. A null
     * listener means every ticket passes the monitoring check.
     */
    public void setXoAListener(GXoAListener listener)
    {
        m_xoaListener = listener;

        // Trigger an update.
        triggerXoAUpdate();
    }

    /**
     * Starts the XoaManager
     * @param briroto
     */
    public void start(GBrirotoPrivate briroto)
    {
        // The table must exist before setXoaProfile, which clears it.
        m_profiles = new GHashtable<String, GPrimitive>();
        m_briroto = briroto;
        m_historyManager = briroto.getHistoryManager();
        m_config = briroto.getConfig();

        // Add ourselves as a listener of the config
        m_config.addListener(Helpers.wrapThis(this));

        // Apply the current XoA profile.
        setXoaProfile(m_config.getXoaProfile());
    }

    /**
     * Stops the XoaManager
     */
    public void stop()
    {
        // Remove ourselves as a config listener
        m_config.removeListener(Helpers.wrapThis(this));

        // Stop any running trackers
        stopPlatformTracker();
        stopAutoTracker();
        stopHybridTracker();

        // The config listener was removed first, so no config event can reach setXoaProfile with
        // this table null.
        m_profiles.clear();
        m_profiles = null;
    }

    /**
     * Re-evaluates tracking of all tickets.
     */
    public void triggerXoAUpdate()
    {
        // Every ticket is either started or dropped from all trackers, so tickets that no longer
        // qualify stop being tracked.
        GArray<GTicket> tickets = m_historyManager.getTickets();
        int size = tickets.length();
        for(int i=0; i<size; i++)
        {
            trackTicket((GTicketPrivate)tickets.at(i));
        }
    }

    /**
     * An expire-on-arrival value of zero disables monitoring entirely. Otherwise the XoA listener
     * decides, and the answer is true when there is none.
     */
    private boolean shouldMonitor(GTicketPrivate ticket)
    {
        boolean monitor = true;

        // Don't monitor if expire on arrival is disabled.
        int expire = m_config.getExpireOnArrival();
        if (expire != 0)
        {
            // Allow external logic to determine whether the ticket should be tracked.
            if (m_xoaListener != null)
            {
                monitor = m_xoaListener.shouldMonitorTicket(ticket);
            }
        }
        else
        {
            monitor = false;
        }
        
        return monitor;
    }

    /**
     * Removing first means a repeated start replaces the ticket's entry in a tracker instead of
     * adding it twice.
     */
    private void startTracking(GTicketPrivate ticket)
    {
        notifyTicketUpdated(ticket);

        // Add the ticket to any trackers we may have.
        if (m_platformTracker != null)
        {
            m_platformTracker.addTicket(ticket);
        }
        if (m_hybridTracker != null)
        {
            m_hybridTracker.addTicket(ticket);
        }
        if (m_autoTracker != null)
        {
            m_autoTracker.addTicket(ticket);
        }
    }

    private void configurePlatformTracker(GPrimitive config)
    {
        // If we haven't started the platform tracker yet do that now. 
        if (m_platformTracker == null)
        {
            m_platformTracker = new PlatformArrivalTracker();
            m_platformTracker.setListener(new TicketArrivedAdapter(Helpers.wrapThis(this)));

            // The tracker is started before it is configured.
            m_platformTracker.start(m_briroto);
        }
        m_platformTracker.setConfig(config);
    }

    private void configureAutoTracker(GPrimitive config)
    {
        // If we haven't started the auto tracker yet do that now. 
        if (m_autoTracker == null)
        {
            m_autoTracker = new AutoArrivalTracker();
            m_autoTracker.setListener(new TicketArrivedAdapter(Helpers.wrapThis(this)));

            // The tracker is started before it is configured.
            m_autoTracker.start(m_briroto);
        }
        m_autoTracker.setConfig(config);
    }

    private void configureHybridTracker(GPrimitive config)
    {
        // If we haven't started the hybrid tracker yet do that now. 
        if (m_hybridTracker == null)
        {
            m_hybridTracker = new HybridArrivalProvider();
            m_hybridTracker.setListener(new TicketArrivedAdapter(Helpers.wrapThis(this)));

            // The tracker is started before it is configured.
            m_hybridTracker.start(m_briroto);
        }
        m_hybridTracker.setConfig(config);
    }

    /**
     * A ticket that cannot be started is removed from the trackers, which covers tickets that
     * stopped qualifying.
     */
    private void trackTicket(GTicketPrivate ticket)
    {
        if (tryStartTicket(ticket) == false)
        {
            notifyTicketUpdated(ticket);
        }
    }

    /**
     * The listener is consulted last, so it is only asked about active tickets that have an ID and
     * a destination.
     */
    private boolean tryStartTicket(GTicketPrivate ticket)
    {
        // Can we start tracking this ticket?
        boolean trackable = false;
        if (ticket.isActive() && 
                Helpers.isEmpty(ticket.getId()) == false && 
                ticket.getDestination() != null && 
                shouldMonitor(ticket))
        {
            startTracking(ticket);
            trackable = true;
        }
        
        return trackable;
    }

    /**
     * Trackers that were never created are skipped. Nothing here depends on whether the ticket was
     * tracked.
     */
    private void notifyTicketUpdated(GTicketPrivate ticket)
    {
        // Remove the ticket from any trackers we may have.
        if (m_platformTracker != null)
        {
            m_platformTracker.removeTicket(ticket);
        }
        if (m_hybridTracker != null)
        {
            m_hybridTracker.removeTicket(ticket);
        }
        if (m_autoTracker != null)
        {
            m_autoTracker.removeTicket(ticket);
        }
    }

    /**
     * Reached from any tracker through TicketArrivedAdapter. Tracking stops before the events
     * fire, so a listener reacting to them does not see the ticket still tracked.
     */
    private void ticketArrived(GTicket ticket)
    {
        Helpers.log(1, "[XoaManager.ticketArrived]");
        GTicketPrivate ticketPrivate = (GTicketPrivate)ticket;

        // Stop tracking this ticket
        notifyTicketUpdated(ticketPrivate);

        // Log the arrival event
        m_briroto.getDiagnosticsManager().logEvent(ticket,
                                                    Helpers.staticString("ticket"),
                                                    Helpers.staticString("state"),
                                                    Helpers.staticString("arrived"));
        
        // Determine if we should expire the ticket on arrival
        int expire = getExpireOnArrival();
        // With value 2 the ticket is ended before the events fire, so their receivers see it
        // already ended.
        if (expire == 2)
        {
            // End the ticket
            ticket.modify(0, null, null);
        }

        // Fire a ticket event
        ticket.eventsOccurred(m_briroto, 4, 2097152, ticket);
        
        // Fire a briroto event
        m_briroto.eventsOccurred(m_briroto, 1, 524288, ticket);
    }
    
    private int getExpireOnArrival()
    {
        return m_config.getExpireOnArrival();
    }

    /**
     * The listener is cleared only after stop(). Nulling the field lets the next profile create a
     * fresh tracker.
     */
    private void stopPlatformTracker()
    {
        if (m_platformTracker != null)
        {
            m_platformTracker.stop();
            m_platformTracker.setListener(null);
            m_platformTracker = null;
        }
    }

    private void stopAutoTracker()
    {
        if (m_autoTracker != null)
        {
            m_autoTracker.stop();
            m_autoTracker.setListener(null);
            m_autoTracker = null;
        }
    }

    private void stopHybridTracker()
    {
        if (m_hybridTracker != null)
        {
            m_hybridTracker.stop();
            m_hybridTracker.setListener(null);
            m_hybridTracker = null;
        }
    }

    /**
     * A null config means the profile has no platform_prox entry, so the tracker is stopped.
     */
    private void applyPlatformConfig(GPrimitive config)
    {
        if (config != null)
        {
            configurePlatformTracker(config);
        }
        else
        {
            stopPlatformTracker();
        }
    }

    private void applyAutoConfig(GPrimitive config)
    {
        if (config != null)
        {
            configureAutoTracker(config);
        }
        else
        {
            stopAutoTracker();
        }
    }

    private void applyHybridConfig(GPrimitive config)
    {
        if (config != null)
        {
            configureHybridTracker(config);
        }
        else
        {
            stopHybridTracker();
        }
    }

    /**
     * A profile that is not an array is ignored, leaving the previous trackers and cache in place.
     * Entries are keyed by their "id", and a later entry with the same id replaces an earlier one.
     */
    private void setXoaProfile(GPrimitive profile)
    {
        // Make sure we have a primitive array. 
        if (1 != profile.type())
        {
            return;
        }

        m_profiles.clear();
        GArray<GPrimitive> profiles = profile.getArray();

        int count = profiles.length();
        for (int i=0; i<count; i++)
        {
            profile = profiles.at(i);

            // Get the ID of the profile
            String id = profile.getString(Helpers.staticString("id"));

            // Cache the profile.
            m_profiles.put(id, profile);
        }

        // Apply the platform configuration.
        applyPlatformConfig(m_profiles.get(Helpers.staticString("platform_prox")));

        // Apply the auto configuration.
        applyAutoConfig(m_profiles.get(Helpers.staticString("auto_prox")));

        // Apply the hybrid configuration.
        applyHybridConfig(m_profiles.get(Helpers.staticString("hybrid_prox")));

        // Trigger an XoA update.
        triggerXoAUpdate();
    }

    /**
     * Forwards tracker arrivals to the private ticketArrived of the owning manager.
     */
    private static class TicketArrivedAdapter implements ServiceListener
    {
        public TicketArrivedAdapter(XoaManager owner)
        {
            m_owner = owner;
        }

        @Override
        public void ticketArrived(GTicket ticket)
        {
            m_owner.ticketArrived(ticket);
        }

        private XoaManager m_owner;
    }

    private GHashtable<String, GPrimitive> m_profiles;
    private BrirotoComponent m_autoTracker;
    private BrirotoComponent m_hybridTracker;
    private BrirotoComponent m_platformTracker;
    private GXoAListener m_xoaListener;
    private GBrirotoPrivate m_briroto;
    private GHistoryManager m_historyManager;
    private GConfig m_config;
}
