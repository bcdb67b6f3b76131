package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInviteViewer;
import com.briroto.android.api.GInviteViewers;
import com.briroto.android.core.GMap;
import com.briroto.android.core.GPrimitive;

/**
 * Library-side view of the viewers of an invite: adding, removing and merging them, and the
 * changes since the last report.
 */
public interface GInviteViewersPrivate extends GInviteViewers
{
    GMap<String, GInviteViewer> getViewersIndex();
    boolean addViewer(GBriroto briroto, GInviteViewer newViewer);
    void removeViewer(GBriroto briroto, GInviteViewer oldViewer);
    void clearViewers(GBriroto briroto);
    void merge(GBriroto briroto, GInviteViewers viewers, boolean clearOld);

    GPrimitive getChanges();
    void setChanges(GPrimitive value);
}
