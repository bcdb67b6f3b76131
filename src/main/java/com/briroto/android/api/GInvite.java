package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPersistable;

/**
 * One recipient of a ticket: an address (phone, email...) or a link, with the code and URL the
 * server gave it and how many people view the ticket through it.
 */
public interface GInvite extends GPersistable, GCommon
{
    /**
     * Returns the kind of invite (see BrirotoTools.inviteTypeEnumToString).
     */
    int getType();

    /**
     * Returns the subtype, such as the application an app invite goes to.
     */
    String getSubtype();

    String getName();

    String getAddress();

    /**
     * Returns the invite code given by the server, or null before the invite is created.
     */
    String getCode();

    /**
     * Returns the URL that opens the invite.
     */
    String getUrl();

    /**
     * Returns the text sent with the invite.
     */
    String getText();

    /**
     * Returns the brand applied to the invite, or null.
     */
    String getBrand();

    /**
     * Applies a brand to the invite.
     */
    void applyBrand(String brand);

    /**
     * Returns the delivery state of the invite.
     */
    int getState();

    /**
     * Returns the error of a failed invite, or null.
     */
    GServerError getError();

    /**
     * Returns the creation time, in milliseconds since the epoch.
     */
    long getCreatedTime();

    /**
     * Returns when the invite was last viewed, in milliseconds since the epoch.
     */
    long getLastViewTime();

    /**
     * Returns how many people have viewed the ticket through this invite.
     */
    int getViewers();

    /**
     * Returns how many people view the ticket through this invite now.
     */
    int getViewing();

    boolean isVisible();

    /**
     * Tells whether the invite is only created on the server and not delivered by it.
     */
    boolean isCreateOnly();

    String getReference();

    void setReference(String reference);

    /**
     * Returns the ticket a request invite asks for, or null.
     */
    GTicket getRequestTicket();

    void setRequestTicket(GTicket ticket);

    /**
     * Marks the invite as being sent by the application itself.
     */
    void initiateClientSideSend();

    /**
     * Reports whether the application managed to send the invite.
     */
    void completeClientSideSend(boolean succeeded);

    boolean isEqual(GInvite invite);

    GInvite clone();
}
