/*
 * Adds library-side mutators to an operation: merging in another operation and setting its state,
 * ticket and invite code.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.enroute.android.api.GOperation;

/**
 * Library-internal operations on an operation.
 */
public interface GOperationPrivate extends GOperation
{
    void merge(GOperation operation);

    void setState(int state);

    void setTicket(GTicket ticket);

    void setInviteCode(String inviteCode);
}
