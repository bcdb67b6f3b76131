package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GInvite;

/**
 * An invite to join a card.
 */
public interface GCardInvitePrivate extends GEventListener
{
    String getId();
    void setId(String id);

    GInvite getInvite();
    void setInvite(GInvite invite);
}
