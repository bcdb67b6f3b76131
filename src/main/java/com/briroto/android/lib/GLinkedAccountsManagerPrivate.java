package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Library-side hooks of the linked accounts manager.
 */
public interface GLinkedAccountsManagerPrivate extends GCommon
{
    void refresh();

    void unlinkComplete(GLinkedAccountPrivate linkedAccount, GLinkedAccountPrivate result);
    void unlinkFailed(GLinkedAccountPrivate linkedAccount, GLinkedAccountPrivate result);
}
