/*
 * Extends the public card manager with lookups by card id and card type id, and with adding and
 * removing cards. It also handles card, feed and card-type notifications, and stores card types
 * and sync state.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardManager;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;

/**
 * Library-side view of the card manager: lookups, notification handling and sync state.
 */
public interface GCardManagerPrivate extends GCardManager
{
    GCardPrivate findCardByCardId(String cardId);
    GCardTypePrivate findCardTypeById(String cardTypeId);
    void removeCard(GCardPrivate card);
    void addCard(GCardPrivate card);
    GArray<GCardPrivate> getCards();

    void handleCardNotification(GPrimitive values);
    void handleCardsFeedNotification(GPrimitive values);
    /**
     * Unlike the two handlers above it, this one takes no payload.
     */
    void handleCardTypesNotification();

    void saveCardTypes(GPrimitive cardTypes);
    void setSynced(boolean synced);
}
