/*
 * Adds setters to the public GPremiumInvite for id, name, product, owner, ownership, membership
 * and expiry time, plus members and branding written from GPrimitive values. Members are read as a
 * GArray of GUser but are set from one GPrimitive and removed by user id string.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPremiumInvite;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;

/**
 * Library-side view of a premium invite, filled in from server data.
 */
public interface GPremiumInvitePrivate extends GPremiumInvite
{
    void setBriroto(GBrirotoPrivate briroto);

    void setId(long id);
    void setName(String name);
    String getProductId();
    void setProductId(String productId);
    String getOwnerId();
    void setOwnerId(String userId);
    boolean isOwned();
    void setOwned(boolean owned);
    void setIsMember(boolean isMember);
    long getExpirationTime();
    void setExpirationTime(long expires);

    GArray<GUser> getMembers();
    void setMembers(GPrimitive primitive);
    void removeMember(String userId);
    void updateBranding(GPrimitive props);
}
