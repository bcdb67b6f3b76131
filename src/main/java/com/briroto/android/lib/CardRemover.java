/*
 * Removes one object from a card. start posts a removal request to the server, and the callback
 * sends the outcome back to this job. Success drops the object from the card's local list.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardRemover extends CallbackJob
{
    private static class CardRemoveCallback extends CallbackJob.CardJobCallback<CardRemover>
    {
        public CardRemoveCallback(CardRemover job)
        {
            setJob(job);
        }

        @Override
        public void onSuccess(Request request, GPrimitive data)
        {
            job.onSuccess(data);
        }

        @Override
        public void onError(Request request, String errorType)
        {
            job.onError(errorType);
        }
    }

    public CardRemover(GBrirotoPrivate briroto, GCardPrivate card, GCardObjectPrivate cardObject)
    {
        this.briroto = briroto;
        this.card = card;
        this.cardObject = cardObject;
    }

    public void start()
    {
        // remove on server.
        GServerPost serverPost = briroto.getServerPost();
        // The callback holds this job, so the server's answer reaches the private onSuccess or
        // onError below.
        RemoveCardRequest request = new RemoveCardRequest(new CardRemoveCallback(Helpers.wrapThis(this)), card, cardObject);
        serverPost.invokeEndpoint(request, true, true);
    }

    private void onSuccess(GPrimitive data)
    {
        // remove from the local list.
        card.removeObjectInternal(cardObject);
    }

    /**
     * Only "failed_to_remove" keeps the object locally, and it reports event code 22 with extra
     * 4096 on the card. "invalid_access" goes to the invalid-access handling. Any other error type
     * still drops the object locally, the same as success.
     */
    private void onError(String errorType)
    {
        if(errorType.equals("invalid_access"))
        {
            handleInvalidAccess();
        }
        else if(errorType.equals("failed_to_remove"))
        {
            card.eventsOccurred(briroto, 22, 4096, cardObject);
        }
        else
        {
            // remove from the local list.
            card.removeObjectInternal(cardObject);
        }
    }

    public void handleInvalidAccess()
    {
        onInvalidAccess();
    }

    private GCardObjectPrivate cardObject;
}
