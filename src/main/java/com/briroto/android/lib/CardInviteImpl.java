package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GInvite;
import com.briroto.android.hal.Helpers;

/**
 * An invite to a card: the card's id for it and the invite itself. What happens to it (type 25
 * events, see CardInviteRequest2) goes to its listeners.
 */
class CardInviteImpl implements GCardInvitePrivate
{
    public CardInviteImpl()
    {
        _sink = new CommonSink(Helpers.staticString("CardInvite"));
    }

    public void setId(String id)
    {
        _id = id;
    }

    public void setInvite(GInvite invite)
    {
        _invite = invite;
    }

    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public GInvite getInvite()
    {
        return _invite;
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    private CommonSink  _sink;
    private String      _id;
    private GInvite     _invite;
}
