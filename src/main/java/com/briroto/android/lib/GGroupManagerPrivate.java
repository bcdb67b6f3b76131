/*
 * Library-side group manager. It covers creating, adding and removing groups and invites, and
 * reserving, creating and editing premium groups. It also saves, lists and deletes defined routes,
 * and starts and stops tracking per group or for the whole set. Sync state is queried with
 * isSynced and checkServerSyncComplete.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDefinedRoute;
import com.briroto.android.api.GGroup;
import com.briroto.android.api.GGroupManager;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;

/**
 * Library-side view of the group manager: groups and tags, premium groups, defined routes and
 * tracking.
 */
public interface GGroupManagerPrivate extends GGroupManager
{
    void start(GBrirotoPrivate briroto);
    void stop();
    boolean isSynced();
    void checkServerSyncComplete();

    // Groups

    GGroup createGroup(String members, String message, String shortener);
    void addGroup(GGroupPrivate group);
    void removeGroup(GGroupPrivate group);
    void viewGroup(GGroupPrivate group);
    void groupEvents(GGroupPrivate group);
    void createInvite(GGroupPrivate group, GInvitePrivate invite);
    /**
     * Returns an int result code, not a boolean.
     */
    int validateGroupName(String name);
    GArray<GGroup> getOwnedTags();
    boolean anyActive();

    // Premium groups

    void reservePremiumGroup(String uuid);
    /**
     * Takes contact, user, tag, payment type and subscription group as strings, in this order.
     */
    void createPremiumGroup(String email, String phone, String userId, String tagId, String tagName, String paymentType, String subscriptionGroupId);
    void updatePremiumGroupPassword(GGroupPrivate group, String password);
    void removePremiumGroupMember(GGroupPrivate group, String userId);
    void removePremiumGroupMemberInvite(GGroupPrivate group, String userId);
    void saveBranding(GGroupPrivate group);
    void saveTagImage(GGroupPrivate group, String tagImageId, String image, String imageType);
    /**
     * Image paths are returned as plain strings.
     */
    GArray<String> getImagePaths();

    // Defined routes

    GDefinedRouteStorage getDefinedRouteStorage();
    GArray<GDefinedRoute> getAllDefinedRoutes();
    /**
     * Two overloads: one with a group, one without. Both take the route points, places and a color
     * string.
     */
    void saveRoute(GArray<GLocation> route, GArray<GPlace> places, String color);
    void saveRoute(GGroupPrivate group, GArray<GLocation> route, GArray<GPlace> places, String color);
    void deleteRoute(GDefinedRoute route);

    // Tracking

    boolean isTracking(GGroup group);
    /**
     * Start and stop return ints, unlike isTracking's boolean.
     */
    int startTracking(GGroup group);
    int stopTracking(GGroup group);
    void startTrackingAll();
    /**
     * The force flag exists only on stopping all; startTrackingAll has no such argument.
     */
    void stopTrackingAll(boolean force);
    boolean anyActiveTracked();
}
