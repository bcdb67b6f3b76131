/*
 * A data object stored on a card. It is started with the owning Briroto object and the card id,
 * then carries ids for itself, the card, member and user, plus a type string and a GPrimitive
 * payload.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * A data object stored on a card by one of its members.
 */
public interface GCardObjectPrivate extends GCommon
{
    void start(GBrirotoPrivate briroto, String cardId);
    void stop();
    /**
     * Returns the public GBriroto view, although start received the GBrirotoPrivate.
     */
    GBriroto getBriroto();

    String getId();
    void setId(String id);
    String getCardId();
    void setCardId(String cardId);
    String getMemberId();
    void setMemberId(String memberId);
    String getUserId();
    void setUserId(String userId);
    String getType();
    void setType(String type);
    GPrimitive getData();
    void setData(GPrimitive data);
}
