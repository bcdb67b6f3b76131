package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;

/**
 * An invite to a card: the card's id for it and the invite itself. CardInviteRequest2 raises type
 * 25 events on it; nothing listens to a card invite, so they end here.
 */
class CardInviteImpl implements GCardInvitePrivate
{
    public CardInviteImpl()
    {
    }

    public void setId(String id)
    {
        _id = id;
    }

    public void setInvite(GInvite invite)
    {
        _invite = invite;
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
    }

    private String      _id;
    private GInvite     _invite;
}
