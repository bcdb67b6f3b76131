package com.briroto.android.lib;

import com.briroto.android.api.GInviteViewer;

/**
 * Library-side view of an invite viewer.
 */
public interface GInviteViewerPrivate extends GInviteViewer
{
    void setLastViewedTime(int time);
}
