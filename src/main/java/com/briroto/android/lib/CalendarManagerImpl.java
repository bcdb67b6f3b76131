/*
 * Bridges a platform calendar provider to the library's event system. start builds the provider
 * from the Briroto context and registers this object as its listener. The provider's callbacks
 * store its event list and a timestamp, then raise events through a CommonSink that also backs
 * every event-sink method. getEvents returns the stored list and asks the provider to refresh once
 * that list is over ten minutes old; setActive(false) zeroes the timestamp to force this. start
 * must come before the refresh and event paths, which all check _briroto, and stop clears both
 * references.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GCalendarListener;
import com.briroto.android.hal.GCalendarProvider;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class CalendarManagerImpl implements GCalendarManager,
                                     GCalendarListener
{
    public CalendarManagerImpl()
    {
        // Every listener and context call below goes to this sink, so it is the only listener and
        // context storage this manager has.
        _sink        = new CommonSink(Helpers.staticString("Calendar"));
        // Zero makes the first getEvents after start ask for a refresh whenever the clock reads
        // above 600000, since the elapsed time is then the whole clock value.
        _lastRefresh = 0;
        _events      = new GVector<GCalendarEvent>();
    }

    /**
     * Used as the event source, so listeners receive the wrapped form of this object rather than
     * the raw reference.
     */
    private GCalendarManager asManager()
    {
        return Helpers.wrapThis(this);
    }

    private GCalendarListener asListener()
    {
        return Helpers.wrapThis(this);
    }

    //-----GEventSink-------------------------------------------------------------------------------

    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    public void associateContext(long name, Object data)
    {
        // Store through holder
        _sink.associateContext(name, data);
    }

    public void clearContext(long name)
    {
        // Clear data
        _sink.clearContext(name);
    }

    public void deriveContext(GEventSink sink)
    {
        // Copy context to this event sink
        _sink.deriveContext(sink);
    }

    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // Enqueue events for later delivery
        _sink.eventsOccurred(asManager(), briroto, type, code, extra);
    }

    public Object getContext(long name)
    {
        // Return data
        return _sink.getContext(name);
    }

    public Enumeration<Long> getContextKeys()
    {
        // Return data
        return _sink.getContextKeys();
    }

    public GArray<GEventListener> getListeners()
    {
        // Return our listeners
        return _sink.getListeners();
    }

    public boolean hasContext(long name)
    {
        // Return status
        return _sink.hasContext(name);
    }

    public boolean removeListener(GEventListener listener)
    {
        // Remove listener
        return _sink.removeListener(listener);
    }

    //-----GCalendarManager-------------------------------------------------------------------------

    public GArray<GCalendarEvent> getEvents()
    {
        // Check whether refresh time (10 minutes) has elapsed
        if (null != _briroto)
        {
            long timeElapsed = Concurrent.getTime() - _lastRefresh;
            // Strictly greater: an elapsed 600000 ms does not refresh and 600001 ms does. Either
            // way, the list returned is whatever calendarChanged last stored.
            if (timeElapsed > 600000L)
            {
                _provider.refresh();
            }
        }

        return _events;
    }

    public boolean isAuthorized()
    {
        if (null != _provider)
        {
            // This is false whenever the manager is not started, because stop nulls _provider.
            return _provider.isAuthorized();
        }
        return false;
    }

    public void refresh()
    {
        // Pass along refresh request
        if (null != _briroto)
        {
            _provider.refresh();
        }
    }

    public void requestAuthorization()
    {
        // Pass along authorization request
        if (null != _provider)
        {
            _provider.requestAuthorization();
        }
    }

    public void setActive(boolean active)
    {
        // If becoming inactive, mark our event info for refresh
        if (!active)
        {
            // Becoming active changes nothing here; only the zeroed timestamp matters, so the next
            // getEvents asks for a refresh.
            _lastRefresh = 0;
        }
    }

    public long getSnapshotDuration()
    {
        // Use default duration (16 hours) for now
        return 57600000L;
    }

    public long getSnapshotLookback()
    {
        // Use default lookback (1 hour) for now
        return 3600000L;
    }

    /**
     * briroto must be a GBrirotoPrivate or the cast throws ClassCastException. _briroto is set
     * first because the provider is built from its context holder and started on its handler.
     */
    public void start(GBriroto briroto)
    {
        // Store reference
        _briroto = (GBrirotoPrivate) briroto;

        // Start calendar provider
        _provider = HalFactory.createCalendarProvider(_briroto.getContextHolder().getContext());
        _provider.start(asListener(), _briroto.getHandler());
    }

    public void stop()
    {
        // Stop calendar provider
        _provider.stop();
        // With both fields null, refresh, getEvents and the listener callbacks stop acting, and
        // isAuthorized returns false.
        _provider = null;

        // Null out reference
        _briroto = null;
    }

    //-----GCalendarListener------------------------------------------------------------------------

    public void authorizationChanged(boolean authorized)
    {
        // Events are dropped unless this manager is started and the Briroto instance reports
        // started.
        if ((null != _briroto) && _briroto.isStarted())
        {
            eventsOccurred(_briroto, 65540, 2, asManager());
        }
    }

    /**
     * Reads events from the provider argument, not the _provider field. When the guard fails, the
     * list and timestamp stay unchanged.
     */
    public void calendarChanged(GCalendarProvider provider)
    {
        if ((null != _briroto) && _briroto.isStarted())
        {
            _events = provider.getEvents();
            _lastRefresh = Concurrent.getTime();
            // This is the same event type that authorizationChanged raises; the two differ only in
            // the code argument.
            eventsOccurred(_briroto, 65540, 1, asManager());
        }
    }

    //-----Member Variables-------------------------------------------------------------------------

    private GBrirotoPrivate _briroto;
    private CommonSink _sink;

    private GCalendarProvider _provider;
    /**
     * Starts empty and is replaced, never modified, by calendarChanged; getEvents hands callers
     * this same reference.
     */
    private GVector<GCalendarEvent> _events;
    private long _lastRefresh;
}
