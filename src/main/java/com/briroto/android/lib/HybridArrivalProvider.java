package com.briroto.android.lib;

import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GEtaTrigger;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrigger;
import com.briroto.android.api.GTriggersManager;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Hybrid arrival detection built on local triggers. Each ticket gets an init geo trigger, an init
 * ETA trigger, or both. When one of them enters, a cancel trigger of the same kind and a shared
 * timeout chrono trigger start. If the timeout fires while still recorded, arrival is reported. If
 * a cancel trigger exits, the timeout may be dropped and the init triggers are added again.
 */
class HybridArrivalProvider implements ArrivalMonitor
{
    // Events
    private TriggerEventListener m_triggerListener;

    // The ServiceListener which should be notified when a ticket arrives.
    private ServiceListener m_serviceListener;

    // The Briroto instance.
    private GBrirotoPrivate m_briroto;

    // The TriggersManager instance.
    private GTriggersManager m_triggersManager;

    // Tables to store tickets, their initialization triggers, and cancellation triggers.
    private GHashtable<GTicket, GChronoTrigger> m_chronoTriggers;
    private GHashtable<GTicket, GGeoTrigger> m_geoTriggers;
    private GHashtable<GTicket, GEtaTrigger> m_etaTriggers;
    /**
     * Reverse map used by onTriggerFired. Every trigger stored in a per-ticket table must also be
     * stored here, and both entries must be removed together.
     */
    private GHashtable<GTrigger, GTicket> m_triggerTickets;

    // Should hybrid trigger configurations be applied?
    private boolean m_enableGeoTracker = false;
    /**
     * These flags are only ever set to true. A later config lacking the keys leaves them on with
     * the earlier values.
     */
    private boolean m_enableEtaTracker = false;

    // Hybrid trigger configuration.
    private long m_tPollTimeout = 0L;
    /**
     * A radius is stored here and read by the init and cancel geo triggers, depending on whether
     * the ticket entered already.
     */
    private long m_radiusGeoInit;
    private long m_radiusGeoCancel;
    private long m_arrivalEtaInit;
    private long m_arrivalEtaCancel;

    public HybridArrivalProvider()
    {
    }

    // BrirotoComponent
    @Override
    public void start(GBriroto briroto)
    {
        // Create collections.
        m_triggerTickets = new GHashtable<GTrigger, GTicket>();
        m_geoTriggers = new GHashtable<GTicket, GGeoTrigger>();
        m_chronoTriggers = new GHashtable<GTicket, GChronoTrigger>();
        m_etaTriggers = new GHashtable<GTicket, GEtaTrigger>();

        // Start listening for trigger events.
        m_briroto = (GBrirotoPrivate)briroto;
        m_triggersManager = m_briroto.getTriggersManager();
        m_triggerListener = new TriggerEventListener();
        // Trigger events reach onTriggerFired only between this attach and stop().
        m_triggerListener.attach(m_triggersManager, Helpers.wrapThis(this));
    }

    // BrirotoComponent
    @Override
    public void stop()
    {
        // reset() reads the tables, so it must run before they are nulled.
        reset();
        m_serviceListener = null;
        m_triggerTickets = null;
        m_geoTriggers = null;
        m_chronoTriggers = null;
        m_etaTriggers = null;

        // Stop listening for trigger events.
        m_triggerListener.stop();
        m_triggerListener = null;

        m_briroto = null;
    }

    /**
     * The timeout is read on every call and later added to m_briroto.getTime(), so it uses the
     * same unit. Geo and ETA detection are enabled only when both their init and cancel keys are
     * present.
     */
    @Override
    public void setConfig(GPrimitive config)
    {
        // Hybrid trigger configurations.
        String timeout = Helpers.staticString("timeout");
        String timeCancel = Helpers.staticString("timer_cancel_radius");
        String arrivalCancelEta = Helpers.staticString("timer_cancel_eta");
        String timeInit = Helpers.staticString("timer_init_radius");
        String arrivalInitEta = Helpers.staticString("timer_init_eta");

        // Configure hybrid triggers.
        m_tPollTimeout = config.getLong(timeout);

        // Geofence trigger configuration.
        if (config.hasKey(timeInit) && config.hasKey(timeCancel))
        {
            m_enableGeoTracker = true;

            m_radiusGeoInit = config.getLong(timeInit);
            m_radiusGeoCancel = config.getLong(timeCancel);
        }

        // ETA trigger configuration.
        if (config.hasKey(arrivalInitEta) && config.hasKey(arrivalCancelEta))
        {
            m_enableEtaTracker = true;

            m_arrivalEtaInit = config.getLong(arrivalInitEta);
            m_arrivalEtaCancel = config.getLong(arrivalCancelEta);
        }
    }

    @Override
    public void setListener(ServiceListener listener)
    {
        m_serviceListener = listener;
    }

    // BrirotoComponent
    @Override
    public void addTicket(GTicket ticket)
    {
        addTriggers((GTicketPrivate)ticket);
    }

    // BrirotoComponent
    @Override
    public void removeTicket(GTicket ticket)
    {
        removeTriggers((GTicketPrivate)ticket);
    }

    // BrirotoComponent
    @Override
    public void reset()
    {
        // A ticket with several triggers is collected several times. The later removeTriggers
        // calls find nothing left and do nothing.
        GVector<GTicket> tickets = new GVector<GTicket>();

        // Build vector to prevent concurrent modification of table.
        Enumeration<GTrigger> triggers = m_triggerTickets.keys();
        while (triggers.hasMoreElements())
        {
            GTrigger trigger = triggers.nextElement();
            tickets.addElement(m_triggerTickets.get(trigger));
        }

        // Remove the triggers for each ticket which we are tracking.
        int length = tickets.length();
        for (int i = 0; i < length; ++i)
        {
            removeTriggers((GTicketPrivate)tickets.at(i));
        }

    }

    /**
     * Requires a destination; XoaManager only adds tickets that have one. Init triggers use
     * transition 1 and cancel triggers use 2, and onTriggerFired tells them apart only by that
     * value.
     */
    private void addTriggers(GTicketPrivate ticket)
    {
        GTrigger trigger;
        GGeoTrigger geo = m_geoTriggers.get(ticket);
        GEtaTrigger eta = m_etaTriggers.get(ticket);

        // A live cancel trigger (transition 2) is kept: it still guards the timeout.
        if (m_enableGeoTracker && ((null == geo) || (2 != geo.getTransition())))
        {
            // Geofence trigger.
            GLatLng latLng = ticket.getDestination();
            GLocation destination = CoreFactory.createLocation(latLng.getLatitude(), latLng.getLongitude());
            trigger = BrirotoFactory.createGeoTrigger(Helpers.staticString("init_geo_") + ticket.getId(),
                    false, null, destination, m_radiusGeoInit, 1);

            dropTrigger(geo);
            m_triggerTickets.put(trigger, ticket);
            m_geoTriggers.put(ticket, (GGeoTrigger)trigger);
            m_triggersManager.addLocalTrigger(trigger);
        }

        if (m_enableEtaTracker && ((null == eta) || (2 != eta.getTransition())))
        {
            // ETA trigger.
            trigger = BrirotoFactory.createEtaTrigger(Helpers.staticString("init_eta_") + ticket.getId(),
                    false, null, m_arrivalEtaInit, 1, ticket);

            dropTrigger(eta);
            m_triggerTickets.put(trigger, ticket);
            m_etaTriggers.put(ticket, (GEtaTrigger)trigger);
            m_triggersManager.addLocalTrigger(trigger);
        }
    }

    /**
     * Each kind is removed only if present, so calling this for an untracked ticket does nothing.
     */
    private void removeTriggers(GTicketPrivate ticket)
    {
        // Remove chrono trigger.
        dropTrigger(m_chronoTriggers.remove(ticket));

        // Remove the geo trigger.
        dropTrigger(m_geoTriggers.remove(ticket));

        // Remove the ETA trigger.
        dropTrigger(m_etaTriggers.remove(ticket));
    }

    private void dropTrigger(GTrigger trigger)
    {
        if (null != trigger)
        {
            m_triggersManager.removeLocalTrigger(trigger);
            m_triggerTickets.remove(trigger);
        }
    }

    /**
     * triggerType is the kind whose cancel trigger exited (1 geo, 3 ETA). The timeout survives
     * only while the other kind's current trigger is a cancel trigger (transition 2). After that,
     * the event is always logged and the init triggers are re-added, except where the other
     * kind's cancel trigger is still live.
     */
    private void handleCancel(GTicketPrivate ticket, int triggerType)
    {
        GChronoTrigger chronoTrigger;
        GEtaTrigger etaTrigger;
        GGeoTrigger geoTrigger;

        // Get the timeout trigger for the ticket.
        chronoTrigger = m_chronoTriggers.get(ticket);

        if (null != chronoTrigger)
        {
            switch (triggerType)
            {
                case 1:
                    // Keep the timeout while the ETA trigger is in its exit state.
                    etaTrigger = m_etaTriggers.get(ticket);
                    if (null == etaTrigger ||
                            etaTrigger.getTransition() != 2)
                    {
                        dropTrigger(m_chronoTriggers.remove(ticket));
                    }
                    break;

                case 3:
                    // Keep the timeout while the geo trigger is in its exit state.
                    geoTrigger = m_geoTriggers.get(ticket);
                    if (null == geoTrigger ||
                            geoTrigger.getTransition() != 2)
                    {
                        dropTrigger(m_chronoTriggers.remove(ticket));
                    }
                    break;

                default:
                    dropTrigger(m_chronoTriggers.remove(ticket));
            }
        }
        m_briroto.getDiagnosticsManager().logEvent(ticket,
                Helpers.staticString("arrival_detection"),
                Helpers.staticString("hybrid_arrival_provider"),
                Helpers.staticString("tracking_canceled"),
                43L);

        // The exited cancel trigger is forgotten, so its init trigger is added again.
        dropTrigger((1 == triggerType) ? m_geoTriggers.remove(ticket) : m_etaTriggers.remove(ticket));

        // Add the init triggers so we can try the arrival signaling process again.
        addTriggers(ticket);
    }

    /**
     * Only the kind that entered gets a cancel trigger, which replaces its init trigger in the
     * per-ticket table.
     */
    private void startCancelTriggers(GTicketPrivate ticket, int triggerType)
    {
        GTrigger trigger;

        if (m_enableGeoTracker && triggerType == 1)
        {
            GLatLng latLng = ticket.getDestination();
            GLocation destination = CoreFactory.createLocation(latLng.getLatitude(), latLng.getLongitude());
            trigger = BrirotoFactory.createGeoTrigger(Helpers.staticString("cancel_geo_") + ticket.getId(),
                    false, null, destination, m_radiusGeoCancel, 2);

            dropTrigger(m_geoTriggers.get(ticket));
            m_triggerTickets.put(trigger, ticket);
            m_geoTriggers.put(ticket, (GGeoTrigger)trigger);
            m_triggersManager.addLocalTrigger(trigger);
            m_briroto.getDiagnosticsManager().logEvent(ticket,
                    Helpers.staticString("arrival_detection"),
                    Helpers.staticString("hybrid_arrival_provider"),
                    Helpers.staticString("geo_tracking_started"),
                    43L);
        }

        if (m_enableEtaTracker && triggerType == 3)
        {
            // Set a trigger to alert upon ETA exiting the cancel range
            trigger = BrirotoFactory.createEtaTrigger(Helpers.staticString("cancel_eta_") + ticket.getId(),
                    false, null, m_arrivalEtaCancel, 2, ticket);

            dropTrigger(m_etaTriggers.get(ticket));
            m_triggerTickets.put(trigger, ticket);
            m_etaTriggers.put(ticket, (GEtaTrigger)trigger);
            m_triggersManager.addLocalTrigger(trigger);
            m_briroto.getDiagnosticsManager().logEvent(ticket,
                    Helpers.staticString("arrival_detection"),
                    Helpers.staticString("hybrid_arrival_provider"),
                    Helpers.staticString("eta_tracking_started"),
                    43L);
        }

        // Get the timeout trigger for the ticket.
        GChronoTrigger chronoTrigger = m_chronoTriggers.get(ticket);
        // The timeout is created only once per ticket, so a later entry of the other kind does not
        // extend it. With getTime() at 1000 and a timeout of 300, it fires at 1300.
        if (null == chronoTrigger)
        {
            // The ticket is not already being tracked
            chronoTrigger = BrirotoFactory.createChronoTrigger(Helpers.staticString("timeout_") + ticket.getId(),
                    false, null, m_briroto.getTime() + m_tPollTimeout);

            m_triggerTickets.put(chronoTrigger, ticket);
            m_chronoTriggers.put(ticket, chronoTrigger);
            m_triggersManager.addLocalTrigger(chronoTrigger);
        }
    }

    private void notifyArrival(GTicketPrivate ticket)
    {
        fireArrival(ticket);
    }

    private void onTriggerFired(GTrigger trigger)
    {
        GTicketPrivate ticket;

        // Triggers not created by this provider are not in the map and are ignored.
        ticket = (GTicketPrivate)m_triggerTickets.get(trigger);

        // Ignore triggers for tickets we don't track.
        if (null == ticket)
        {
            return;
        }
        switch (trigger.getType())
        {
            // A chrono trigger whose entry handleCancel already removed must not report. The
            // ticket's triggers are cleaned up only through removeTicket or reset.
            case 2:
            {
                // Make sure the timeout is still active.
                if (m_chronoTriggers.containsKey(ticket))
                {
                    notifyArrival(ticket);
                }
            }
            break;

            case 1:
            {
                GGeoTrigger geoTrigger = (GGeoTrigger)trigger;
                // Transition 1 means an init trigger entered; transition 2 means a cancel trigger
                // exited.
                if (1 == geoTrigger.getTransition())
                {
                    // Adding cancel triggers.
                    startCancelTriggers(ticket, 1);
                }
                else if (2 == geoTrigger.getTransition())
                {
                    // Going out of the cancel radius...removing previous cancel trigger and resetting the trigger.
                    handleCancel(ticket, 1);
                }
            }
            break;

            case 3:
            {
                GEtaTrigger etaTrigger = (GEtaTrigger)trigger;
                if (1 == etaTrigger.getTransition())
                {
                    // Adding cancel triggers.
                    startCancelTriggers(ticket, 3);
                }
                else if (2 == etaTrigger.getTransition())
                {
                    // Going out of the cancel range...removing previous cancel trigger and resetting the trigger.
                    handleCancel(ticket, 3);
                }
            }
            break;

            default:
            {
                return;
            }
        }
    }

    private void fireArrival(GTicket ticket)
    {
        // Only logs when the debug level is at or below 1.
        if (Debug.getLevel() <= DEBUG_LEVEL)
        {
            Helpers.log(DEBUG_LEVEL, "[Ticket arrival triggered] Provider: HybridArrivalProvider ");
        }
        m_briroto.getDiagnosticsManager().logEvent(ticket,
                Helpers.staticString("arrival_detection"),
                Helpers.staticString("hybrid_arrival_provider"),
                Helpers.staticString("arrival_detected"),
                43L);
        // Without a service listener, an arrival is only logged.
        if (null != m_serviceListener)
        {
            m_serviceListener.ticketArrived(ticket);
        }
    }

    /**
     * Treats type 15 events carrying bit 4 as a fired trigger, with the trigger passed as the
     * source.
     */
    private static class TriggerEventListener implements GEventListener
    {
        public TriggerEventListener()
        {
        }

        public void attach(GTriggersManager triggersManager, HybridArrivalProvider listener)
        {
            m_triggersManager = triggersManager;
            m_listener = listener;

            // stop() removes a listener built by the same createListener, matching the one added
            // here.
            triggersManager.addListener(createListener());
        }

        public void stop()
        {
            m_triggersManager.removeListener(createListener());
        }

        @Override
        public void eventsOccurred(GBriroto sender, int type, int events, Object source)
        {
            if (15 == type)
            {
                if ((events & 4) != 0)
                {
                    m_listener.onTriggerFired((GTrigger)source);
                }
            }
        }

        protected GEventListener createListener()
        {
            return Helpers.wrapThis(this);
        }

        private HybridArrivalProvider m_listener;
        private GTriggersManager m_triggersManager;
    }

    static private final int DEBUG_LEVEL = 1;
}
