package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GUser;

/**
 * Library-side view of a user: id and nickname as set from server data, its tickets and the
 * references that keep it cached.
 */
public interface GUserPrivate extends GUser
{
    GBriroto getBriroto();

    void setId(String id);
    void setNicknameCore(String nickname);
    boolean isNicknameSynced();
    void setNicknameSynced(boolean synced);

    void removeTicket(GTicketPrivate ticket);

    void addReference();
    void removeReference();
}
