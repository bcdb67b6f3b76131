/*
 * Refreshes card types through two entry points. start() sends a callback request through the
 * server post, and a successful reply comes back to applyCardTypes as server data. handleCardTypes
 * applies data the caller already holds. Both paths decode each entry into the card type found by
 * its "id", and both dispatch a card event when done.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardTypesRefresh extends CallbackJob
{
    public CardTypesRefresh(GBrirotoPrivate briroto)
    {
        this.briroto = briroto;
    }


    //
    // Refresh steps
    //

    public void start()
    {
        // wrapThis hands this job to the callback as its owner, which is how onSuccess reaches
        // applyCardTypes.
        CallbackRequest request = new CallbackRequest(new CardTypesCallback(Helpers.wrapThis(this)));
        this.briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    public void handleCardTypes(GPrimitive cardTypes)
    {
        applyCardTypes(cardTypes, false);
    }

    private void applyCardTypes(GPrimitive cardTypes, boolean fromServer)
    {
        // update card types
        GCardManagerPrivate cm = this.briroto.getCardManagerPrivate();
        int numCardTypes = cardTypes.size();
        for (int i = 0; i < numCardTypes; ++i)
        {
            GPrimitive cardPrimitive = cardTypes.get(i);
            String cardTypeId = cardPrimitive.getString(Helpers.staticString("id"));
                
            // The entry's "id" picks the existing card type that the decoder fills in place.
            GCardTypePrivate cardType = cm.findCardTypeById(cardTypeId);

            CardDecoder.decode(cardType, cardPrimitive);
        }

        // Only replies from the server are saved; data passed to handleCardTypes is applied and
        // announced but not stored again.
        if (fromServer)
        {
            cm.saveCardTypes(cardTypes);
        }

        // notify listeners
        CardEventDispatcher.dispatch(this.briroto, cm, 21, 32, null);
    }

    
    //
    // Callback classes
    //

    private static class CardTypesCallback extends CardJobCallback<CardTypesRefresh>
    {
        public CardTypesCallback(CardTypesRefresh owner)
        {
            setOwner(owner);
        }

        @Override
        public void onError(Request request, String msg)
        {
        }

        @Override
        public void onSuccess(Request request, GPrimitive response)
        {
            this.owner.applyCardTypes(response, true);
        }
    }
}
