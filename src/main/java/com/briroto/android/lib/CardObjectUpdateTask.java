/*
 * Sends one card object's update payload to the server and applies the reply. start builds a
 * CardObjectUpdateRequest whose UpdateCallback routes the answer back into this task. On success
 * the response is merged into the object's existing data, the object is re-decoded from that data,
 * and the card's listeners are notified. On error the message chooses between retrying, removing
 * the object from the card, or fetching the card again.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardObjectUpdateTask extends CallbackJob {
    public CardObjectUpdateTask(GBriroto briroto, GCardPrivate card, GCardObjectPrivate object, GPrimitive payload) {
        // The cast requires the passed instance to be a GBrirotoPrivate; any other implementation
        // throws ClassCastException here.
        m_briroto = (GBrirotoPrivate)briroto;
        m_card = card;
        m_object = object;
        m_payload = payload;
    }

    private void handleError(String error) {
        // Only three messages are acted on; any other message is ignored, and a null message
        // throws NullPointerException on equals.
        if (error.equals("invalid_access")) {
            retry();
        } else if (error.equals("invalid_object")) {
            m_card.removeObjectInternal(m_object);
        } else if (error.equals("failed_to_update")) {
            new CardFetchJob(m_briroto, m_card, false, false, true).start();
        }
    }

    private void applyUpdate(GPrimitive response) {
        //
        // First, apply the update to our existing GPrimitive
        //

        GPrimitive data = m_object.getData();
        // The merge has to come first, because CardDecoder.apply below re-reads the merged data;
        // applying the raw response instead would drop fields the reply didn't include.
        data.merge(response, true);

        //
        // Next, re-apply our updated GPrimitive to the object
        //

        CardDecoder.apply(m_object, data);

        //
        // Notify our listeners that a card object attribute changed
        //

        m_card.eventsOccurred(m_briroto, 22, 2048, m_object);
    }

    private void retry() {
        // Retrying goes through the inherited handleInvalidAccess.
        handleInvalidAccess();
    }

    public void start() {
        Request request = new CardObjectUpdateRequest(new UpdateCallback(Helpers.wrapThis(this)), m_card, m_object, m_payload);
        // The callback holds this task as its target, so both outcomes end in applyUpdate or
        // handleError above.
        m_briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    private static class UpdateCallback extends CardJobCallback<CardObjectUpdateTask> {
        public UpdateCallback(CardObjectUpdateTask job) {
            setTarget(job);
        }

        @Override
        public void onSuccess(Request request, GPrimitive response) {
            m_target.applyUpdate(response);
        }

        @Override
        public void onError(Request request, String message) {
            m_target.handleError(message);
        }
    }


    //=========================================================================
    // Private Members
    //=========================================================================

    private GCardObjectPrivate  m_object;
    private GPrimitive           m_payload;
}
