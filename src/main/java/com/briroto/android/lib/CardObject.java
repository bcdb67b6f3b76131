/*
 * Mutable record of a card object's identifiers, type and primitive data, plus the Briroto
 * instance it is attached to. Getters and setters read and write the fields directly, with no
 * checks. start attaches the instance and sets the card id in one step, and stop detaches the
 * instance, so getBriroto returns null before start and after stop.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;

/**
 * Holder of card object fields, bound to a Briroto instance between start and stop.
 */
class CardObject implements GCardObjectPrivate
{
    /*----------------*/
    /* Private Memory */
    /*----------------*/
    private GBrirotoPrivate briroto;
    private GPrimitive data;
    private String cardId;
    private String id;
    private String userId;
    private String type;
    private String memberId;

    public CardObject()
    {
        // Data starts as a fresh primitive rather than null, so callers of getData have an object
        // to write into before any setData.
        data = CoreFactory.createPrimitive(2);
    }

    @Override
    public String getCardId()
    {
        return cardId;
    }

    @Override
    public GPrimitive getData()
    {
        return data;
    }

    @Override
    public GBriroto getBriroto()
    {
        return briroto;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getMemberId()
    {
        return memberId;
    }

    @Override
    public String getType() 
    {
    	return type;
    }

    @Override
    public String getUserId()
    {
        return userId;
    }
    
    @Override
    public void setCardId(String cardId)
    {
        this.cardId = cardId;
    }

    @Override
    public void setData(GPrimitive data)
    {
        // This replaces the reference; nothing from the previous primitive is merged in.
        this.data = data;
    }

    @Override
    public void setId(String id)
    {
        this.id = id;
    }

    @Override
    public void setMemberId(String memberId)
    {
        this.memberId = memberId;
    }
    
    @Override
    public void setType(String type)
    {
        this.type = type;
    }

    @Override
    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    /*------------*/
    /* Public API */
    /*------------*/
    @Override
    public void start(GBrirotoPrivate briroto, String cardId)
    {
        // The card id passed here overwrites any value set earlier through setCardId.
        this.briroto = briroto;
        this.cardId = cardId;
    }

    @Override
    public void stop()
    {
        // stop clears only the briroto reference. Ids, type and data stay set.
        briroto = null;
    }
}
