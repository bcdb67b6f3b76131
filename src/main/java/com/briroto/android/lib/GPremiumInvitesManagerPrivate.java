/*
 * An event sink over the user's GPremiumInvite list, started with the GBrirotoPrivate and stopped
 * like the other managers here. Lookups use a long id in two forms, findPremiumInviteById and
 * findOrFetchPremiumInvite. The change calls take either the invite or id strings, and
 * createPremiumInvite takes receipt, signature, application, store id, product and code strings.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GPremiumInvite;
import com.briroto.android.core.GArray;

/**
 * Premium invites the user bought or joined: purchase, lookup, members and branding.
 */
public interface GPremiumInvitesManagerPrivate extends GEventSink
{
    void start(GBrirotoPrivate briroto);
    void stop();

    boolean isPremiumShareMember();
    GArray<GPremiumInvite> getPremiumInvites();
    GPremiumInvite findPremiumInviteById(long id);
    GPremiumInvite findOrFetchPremiumInvite(long id);
    void refreshPremiumInviteById(long id);

    void createPremiumInvite(String receipt, String signature, String application, String storeId, String product, String code);
    void confirmInvite(String inviteId, String code);
    void generateInvite(GPremiumInvite invite);
    void changeInviteName(GPremiumInvite invite);
    void removeMember(GPremiumInvite invite, String userId);
    void saveBranding(GPremiumInvite invite);
    void saveImage(GPremiumInvite invite, String data, String fileName, String type);
}
