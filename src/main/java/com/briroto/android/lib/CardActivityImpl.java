/*
 * Keeps the events of one card in a list sorted by created time, drops duplicates by id, and
 * remembers the newest event as the latest synced event when a caller asks for it. The fetch flags
 * are plain state that callers set and read; nothing here changes them on its own. Listener and
 * context calls all go to a CommonSink built with the string "CardActivity", which reports this
 * activity as the event source.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * The activity of a card: its events, oldest first, and the state of fetching them (CardSync2).
 * The latest synced event is where the next fetch continues. Events go to its listeners as type
 * 23 (see CardActionRequest).
 */
class CardActivityImpl implements GCardActivityPrivate
{
    public CardActivityImpl()
    {
        _sink = new CommonSink(Helpers.staticString("CardActivity"));
        _events = new GVector<GCardEvent>();
    }

    //-----GCardActivityPrivate---------------------------------------------------------------------

    /**
     * Events join in the order of their creation; one already held (by id) is not added again.
     */
    @Override
    public void addEvents(GVector<GCardEvent> events)
    {
        // Each incoming event is placed by walking back from the end past held events created
        // strictly later, so events with equal times keep their arrival order. With held times 10,
        // 20, 30, a new event at 20 stops at position 2, giving 10, 20, 20, 30. An event newer
        // than everything held costs one comparison.
        for (int ii = 0, count = events.size(); ii < count; ++ii)
        {
            GCardEvent event = events.elementAt(ii);
            // The check runs against the list as it grows, so a duplicate within the same batch is
            // also skipped.
            if (contains(event))
            {
                continue;
            }
            int position = _events.size();
            while ((position > 0) && (_events.elementAt(position - 1).getCreatedTime() > event.getCreatedTime()))
            {
                --position;
            }
            _events.insertElementAt(event, position);
        }
    }

    @Override
    public void clearEvents()
    {
        _events.removeAllElements();
        // Reset together with the list, so the latest synced event never points to an event no
        // longer held.
        _latestSynched = null;
    }

    @Override
    public GCardEvent getLatestSynched()
    {
        return _latestSynched;
    }

    @Override
    public void updateLatestSynced()
    {
        int count = _events.size();
        // The list is sorted by created time, so its last element is the newest event; an empty
        // list gives null.
        _latestSynched = (count > 0) ? _events.elementAt(count - 1) : null;
    }

    @Override
    public void setSynced(boolean synced)
    {
        _synced = synced;
    }

    @Override
    public boolean isFetching()
    {
        return _fetching;
    }

    @Override
    public void setFetching(boolean fetching)
    {
        _fetching = fetching;
    }

    @Override
    public boolean needToFetch()
    {
        return _needToFetch;
    }

    @Override
    public void setNeedToFetch(boolean needToFetch)
    {
        _needToFetch = needToFetch;
    }

    private boolean contains(GCardEvent event)
    {
        // Events without a private id fall back to the vector's own contains. Private ones match
        // any held private event with the same id, even when it is a different object.
        if (!(event instanceof GCardEventPrivate))
        {
            return _events.contains(event);
        }
        String id = ((GCardEventPrivate)event).getId();
        for (int ii = 0, count = _events.size(); ii < count; ++ii)
        {
            GCardEvent held = _events.elementAt(ii);
            if ((held instanceof GCardEventPrivate) && Helpers.safeEquals(id, ((GCardEventPrivate)held).getId()))
            {
                return true;
            }
        }
        return false;
    }

    //-----GEventSink-------------------------------------------------------------------------------

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // The sink receives this activity, passed through Helpers.wrapThis, as the source of the
        // event.
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    private CommonSink          _sink;
    private GVector<GCardEvent> _events;
    private GCardEvent          _latestSynched;
    private boolean             _synced;
    private boolean             _fetching;
    private boolean             _needToFetch;
}
