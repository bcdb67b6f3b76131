package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * The users who viewed a ticket through an invite.
 */
public interface GInviteViewers extends GEventSink
{
    GArray<GInviteViewer> getViewers();
}
