package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GPrimitive;

/**
 * Library-side view of an invite: its owning Briroto, server state and the fields filled in from
 * server data.
 */
public interface GInvitePrivate extends GInvite
{
    GBrirotoPrivate getBriroto();
    void setBriroto(GBrirotoPrivate briroto);
    void merge(GBrirotoPrivate briroto, GInvitePrivate invite);

    GPrimitive getMessage();
    long getPremiumInviteId();

    void setState(int state);
    void setName(String name);
    void setAddress(String address);
    void setText(String text);
    void setError(ServerError error);
}
