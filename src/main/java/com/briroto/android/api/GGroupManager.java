package com.briroto.android.api;

import com.briroto.android.core.GArray;

import java.util.Enumeration;

/**
 * Keeps the groups the user belongs to or views.
 */
public interface GGroupManager extends GEventSink
{
    /**
     * Returns the known groups.
     */
    GArray<GGroup> getGroups();

    /**
     * Returns the group with the given id, or null.
     */
    GGroup findGroupByGroupId(String groupId);

    /**
     * Starts viewing the group with the given id.
     */
    GGroup viewGroup(String groupId);

    /**
     * Tells whether the name can be used as a group name.
     */
    boolean isValidGroup(String name);

    /**
     * Returns the groups whose members are tracked.
     */
    Enumeration<GGroup> getTracking();
}
