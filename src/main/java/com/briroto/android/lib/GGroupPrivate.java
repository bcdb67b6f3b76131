/*
 * Library-side group (tag). It is persistable and bound to the Briroto object. It is filled from
 * server data by setters, and carries an events cursor and tracking counts. Its members can be
 * found, added, removed, or merged with an invite code or in bulk.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGroup;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;

/**
 * Library-side view of a group (tag): the fields set from server data, its members and tracking.
 */
public interface GGroupPrivate extends GGroup, GPersistable
{
    GBrirotoPrivate getBriroto();
    void setBriroto(GBrirotoPrivate briroto);

    void setId(String id);
    void setName(String name);
    void setState(int state);
    void setOwnerId(String ownerId);
    void setOwned(boolean owned);
    void setIsPremium(boolean premium);
    void setHasPassword(boolean hasPassword);
    void setExpirationTime(long expirationTime);
    void setStoreData(GPrimitive storeData);
    /**
     * Takes the branding as raw GPrimitive data, compare GGroupBrandingPrivate.update.
     */
    void updateBranding(GPrimitive branding);

    /**
     * Events cursor stored as a long, read and written through this getter and setter pair.
     */
    long getEventsNext();
    void setEventsNext(long next);
    /**
     * Tracking is adjusted by a count, in contrast to GGroupManagerPrivate's per-group calls.
     */
    void startTracking(int count);
    void stopTracking(int count);

    // Members

    GGroupMemberPrivate findMemberByUserId(String userId);
    void addMember(GGroupMemberPrivate member);
    void removeMember(GGroupMemberPrivate member);
    /**
     * Merges one member with an invite code; mergeMembers takes a GVector of members and no codes.
     */
    void mergeMember(GGroupMemberPrivate member, String inviteCode);
    void mergeMembers(GVector<GGroupMemberPrivate> members);
}
