package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * An invite to join a group.
 */
public interface GGroupInvite extends GCommon
{
    String getGroupName();

    GInvite getInvite();
}
