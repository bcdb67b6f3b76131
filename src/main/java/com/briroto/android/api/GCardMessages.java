package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * Briroto Card Message retrieval and sending interface.
 */
public interface GCardMessages extends GEventSink
{
    /**
     * Get the id of the card associated with this GCardMessages object.
     *
     * @return  The id of the card associated with this object.
     */
    String getCardId();

    /**
     * Get the list of messages associated with the card.
     *
     * @return  an array of registered GCardMessage objects.
     */
    GArray<GCardMessage> getMessageList();

    /**
     * Checks for unread messages belonging to this card.
     *
     * @return  true if there are unread messages in this card, false otherwise.
     */
    boolean hasUnreadMessages();

    /**
     * Confirms reading of the card message.
     * @param messageID the GCardMessageID of the message to be marked as read
     * @return  true if the message was marked as read successfully, false otherwise
     */
    boolean confirmRead(String messageID);

    /**
     * Confirms reading of the card message.
     *
     * @param message card message to mark as read
     * @return true if the message was marked as read successfully, false otherwise
     */
    boolean confirmRead(GCardMessage message);

    /**
     * Sends a message on this card.
     *
     * @param body the body of the message to be sent
     * @return the id of the card message to be sent
     */
    String sendMessage(String body);
}
