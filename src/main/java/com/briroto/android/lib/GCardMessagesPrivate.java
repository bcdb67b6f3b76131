/*
 * Extends the public card-messages interface with package-side hooks for feeding events in,
 * starting and stopping against a Briroto instance, setting the card id, and raising
 * notifications.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardMessages;
import com.briroto.android.hal.GVector;

public interface GCardMessagesPrivate
    extends GCardMessages
{
    void addEvents(GVector<GCardEvent> events);

    void start(GBrirotoPrivate briroto);
    void stop();

    void setCardId(String cardId);

    void notifyMessageDataUpdated();
    void notifyMessageStatus(String messageId, String status);
    void notifySynced();
}
