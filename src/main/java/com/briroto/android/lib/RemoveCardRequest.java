/*
 * Builds a DELETE for one object of a card. The constructor reads the card id and the object id
 * once, so later changes to either object do not change the URL.
 */
package com.briroto.android.lib;

/**
 * Removes an object from a card: DELETE cards/{id}/objects/{object}?activity=true.
 */
class RemoveCardRequest extends Request
{
    public RemoveCardRequest(ResponseListener listener, GCardPrivate card, GCardObjectPrivate cardObject)
    {
        super(listener);
        m_cardId = card.getId();
        m_objectId = cardObject.getId();
    }

    @Override
    public int methodType()
    {
        return 4;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards/");
        url.append(m_cardId);
        url.append("/objects/");
        url.append(m_objectId);
        url.append("?activity=true");
        return true;
    }

    private String m_cardId;
    private String m_objectId;
}
