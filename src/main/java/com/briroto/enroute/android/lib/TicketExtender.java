package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.LibFactory;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

/**
 * Periodically extends the tickets of the tasks' operations.
 *
 */
class TicketExtender implements GEventListener
{
    public TicketExtender()
    {
    }

    /**
     * Start listening for and extending the tickets
     * @param enRouteManager the EnRoute manager
     */
    public void start(GEnRouteManagerPrivate enRouteManager)
    {
        // The first timer run is posted without delay, so tickets are checked right after start.
        // Each run then reschedules itself.
        _enRouteManager = enRouteManager;
        _handler = LibFactory.createHandler();
        _timer = new TicketExtensionTimer(Helpers.wrapThis(this));
        _handler.post(_timer);
        _started = true;
    }

    /**
     * Stop listening for and extending the tickets
     */
    public void stop()
    {
        // Does nothing unless started, so a second stop call has no effect. The timer is cancelled
        // through the same Runnable that was posted.
        if (_started)
        {
            _started = false;
            _handler.cancel(_timer);
            _handler = null;
            _timer = null;
            _enRouteManager = null;
        }
    }

    /**
     * Timer callback - extends the tickets and schedules the next timer event.
     */
    public void extensionTimerFired()
    {
        extendTicketsIfNeeded();
        // The next run is scheduled after the check, 5 * 60 * 1000 = 300000 ms later, which is
        // five minutes.
        _handler.postDelayed(_timer, 5 * 60 * 1000);
    }

    /**
     * Extend the tickets if needed
     */
    private void extendTicketsIfNeeded()
    {
        GBriroto briroto = _enRouteManager.getBriroto();
        if (briroto == null)
        {
            return;
        }

        long now = briroto.getTime();
        // Throttles both timer calls and event calls to one pass per five minutes.
        // _lastExtensionTime starts at 0, so the first call runs for any current time above five
        // minutes.
        if (now - _lastExtensionTime > 5 * 60 * 1000)
        {
            GArray<GTask> tasks = _enRouteManager.getTaskManager().getTasks();
            for (GTask task : tasks)
            {
                GOperation operation = task.getOperation();
                if (operation == null)
                {
                    continue;
                }

                GTicket ticket = operation.getTicket();
                // Only tickets with less than 60 * 60 * 1000 = 3600000 ms (one hour) left are
                // extended. Each is extended by 4 * 60 * 60 * 1000 = 14400000 ms, four hours.
                if (ticket != null && ticket.getExpireTime() - now < 60 * 60 * 1000)
                {
                    ticket.extend(4 * 60 * 60 * 1000);
                }
            }

            _lastExtensionTime = now;
        }
    }

    /**
     * Process Briroto event.
     *
     * Extends the tickets if needed.
     *
     * @param briroto Briroto the event occurred on
     * @param type    event type that occurred
     * @param code    multi-faceted additional information about the event
     * @param extra   extra event specific data
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // Type 1 events with bit 0x100 set trigger the same throttled check as the timer.
        if (1 == type && 0 != (code & 0x100))
        {
            extendTicketsIfNeeded();
        }
    }

    /**
     * Timer which extends the tickets
     */
    public static class TicketExtensionTimer implements Runnable
    {
        public TicketExtensionTimer(TicketExtender ticketExtender)
        {
            _ticketExtender = ticketExtender;
        }

        @Override
        public void run()
        {
            // Forwards each handler run to the extender, which schedules the next run itself.
            _ticketExtender.extensionTimerFired();
        }

        private TicketExtender _ticketExtender;
    }

    // Handler running the extension timer
    private GHandler _handler;

    // Timer for extending the tickets
    private Runnable _timer;

    // The EnRoute manager
    private GEnRouteManagerPrivate _enRouteManager;

    // The last time the tickets were extended
    private long _lastExtensionTime = 0;

    // True if the ticket extension timer was started
    private boolean _started = false;
}
