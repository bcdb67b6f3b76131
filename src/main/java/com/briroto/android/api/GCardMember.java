package com.briroto.android.api;

/**
 * One member of a card. Its listeners hear about its tickets.
 */
public interface GCardMember extends GEventSink
{
    /**
     * Returns the ticket request the member made, or null.
     */
    GCardTicket getRequest();
}
