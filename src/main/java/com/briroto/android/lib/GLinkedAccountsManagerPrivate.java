package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;

/**
 * The linked accounts manager: its calls and the library-side hooks; it fires the ACCOUNT_* events.
 */
public interface GLinkedAccountsManagerPrivate extends GEventSink
{
    GArray<GLinkedAccountPrivate> getLinkedAccounts();
    void link(String accountId, GPrimitive linkedAccount);
    void unlink(GLinkedAccountPrivate account);
    void refreshAddress(GLinkedAccountPrivate account, String address);
    void refresh();

    void unlinkComplete(GLinkedAccountPrivate linkedAccount, GLinkedAccountPrivate result);
    void unlinkFailed(GLinkedAccountPrivate linkedAccount, GLinkedAccountPrivate result);
}
