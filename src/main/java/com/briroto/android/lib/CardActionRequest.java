/*
 * Sends a card action to the server and reports the outcome to the card's activity. start builds a
 * CardActivityPost whose ResponseHandler is bound to this job and hands it to the server post. The
 * handler routes a response with a non-empty id to publishCardEvent, and any other response or
 * error to one of the failure notifications.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Send a card action
 */
class CardActionRequest extends CallbackJob
{
    private String cardId;
    private GPrimitive params;
    private String title;

    /**** CardActionRequest ****/

    public CardActionRequest(GBrirotoPrivate briroto,
                             GCardPrivate card,
                             String cardId,
                             GPrimitive params,
                             String title)
    {
        this.briroto = briroto;
        this.card = card;
        this.cardId = cardId;
        this.params = params;
        this.title = title;
    }

    private void publishCardEvent(GPrimitive obj)
    {
        GCardEventPrivate event = CardDecoder.decodeCardEvent(obj);
        // The decoded event goes out as event type 23 with flag 4, with the shared briroto as the
        // source.
        card.getActivity().eventsOccurred(briroto, 23, 4, event);
    }

    private void notifyFailure()
    {
        // A failure is reported as type 23 with flag 8 and no payload, so listeners cannot tell it
        // apart from an invalid-access failure by the event alone.
        card.getActivity().eventsOccurred(briroto, 23, 8, null);
    }

    private void notifyInvalidAccess()
    {
        card.getActivity().eventsOccurred(briroto, 23, 8, null);
        // The failure event is sent first, so activity listeners see it before onInvalidAccess
        // runs.
        onInvalidAccess();
    }

    /**** CardActionRequest ****/

    private static class ResponseHandler extends CallbackJob.CardJobCallback<CardActionRequest>
    {
        /**** ResponseHandler ****/

        public ResponseHandler(CardActionRequest job)
        {
            setJob(job);
        }

        /**** ResponseHandler ****/

        @Override
        public void onSuccess(Request request, GPrimitive obj)
        {
            // The presence of an id is the only success test: a response without one takes the
            // failure path even though the request itself succeeded.
            String id = obj.getString(Helpers.staticString("id"));
            if (!Helpers.isEmpty(id))
            {
                job.publishCardEvent(obj);
            }
            else
            {
                job.notifyFailure();
            }
        }

        @Override
        public void onFailure(Request request, String error)
        {
            // Only the exact error string "invalid_access" takes the invalid-access path; any
            // other error text is treated as a plain failure.
            if (error.equals("invalid_access"))
            {
                job.notifyInvalidAccess();
            }
            else
            {
                job.notifyFailure();
            }
        }
    }

    /**** CallbackJob ****/

    public void start()
    {
        CardActivityPost post = new CardActivityPost(new ResponseHandler(Helpers.wrapThis(this)), card, cardId, params);
        briroto.getServerPost().invokeEndpoint(post, true, true);
    }
}
