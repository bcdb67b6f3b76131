/*
 * Keeps GInvite recipients and is started with the public GBriroto rather than GBrirotoPrivate.
 * The list can be read whole or by a search string; entries are added by value and removed by
 * index.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * Recently used invite recipients.
 */
public interface GRecipientsManager extends GCommon
{
    void start(GBriroto briroto);
    void stop();

    GArray<GInvite> getRecipients();
    GArray<GInvite> getRecipients(String search);
    boolean hasRecipient(GInvite recipient);
    void addRecipient(GInvite recipient);
    void removeRecipient(int index);
}
