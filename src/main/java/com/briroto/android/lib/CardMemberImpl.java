/*
 * Holds one card member's fields as the decoder fills them in through plain setters, and acts as
 * an event source by handing every listener and context call to its own CommonSink. Callers keep
 * the member's pending request and shared ticket on it through setRequest and setTicket. The
 * setters overwrite without checks, so passing null clears a value.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * A member of a card: who (user id, name), how far they joined (state), whether it is us, the
 * ticket they share on the card and the one they ask for. Events go to its listeners as type 24
 * (see CardInviteTask, CardSync2).
 */
class CardMemberImpl implements GCardMemberPrivate
{
    public CardMemberImpl()
    {
        // The sink is made here and never replaced, so each delegating method below can use it
        // without a null check; its name only labels the log line written when a listener fails.
        _sink = new CommonSink(Helpers.staticString("CardMember"));
    }

    //-----Fields set by the decoder----------------------------------------------------------------

    public void setId(String id)
    {
        _id = id;
    }

    public void setUserId(String userId)
    {
        _userId = userId;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public void setState(int state)
    {
        _state = state;
    }

    public void setSelf(boolean self)
    {
        _self = self;
    }

    //-----GCardMemberPrivate-----------------------------------------------------------------------

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public boolean isSelf()
    {
        return _self;
    }

    @Override
    public void setRequest(GCardTicket request)
    {
        _request = request;
    }

    @Override
    public GCardTicket getRequest()
    {
        return _request;
    }

    @Override
    public void setTicket(GCardTicketPrivate ticket)
    {
        _ticket = ticket;
    }

    //-----GEventSink-------------------------------------------------------------------------------

    @Override
    public boolean addListener(GEventListener listener)
    {
        // A listener already present is not added twice, and the call then returns false; during
        // an event pass the add is queued and reports true.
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
        // Passes this member, not the sink, as the event's source, so listeners see the member
        // that raised it; a listener that throws is logged and the rest still get the event.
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
        // Returns the sink's own key enumeration; deriveContext on another sink walks it to copy
        // every context of this member.
        return _sink.getContextKeys();
    }

    private CommonSink          _sink;
    private String              _id;
    private String              _userId;
    private String              _name;
    private int                 _state;
    private boolean             _self;
    private GCardTicketPrivate  _ticket;
    private GCardTicket         _request;
}
