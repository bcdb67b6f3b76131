/*
 * Invites a card by its invite code. start() sets the card to state 8 and posts a
 * CardInviteRequest whose callback sends the reply back to this job. A reply whose type is 'card'
 * sets state 16 and decodes the reply into the card. Any other type, or a request error, sets
 * state 128 and removes the card from the card manager.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class InviteCardJob extends CallbackJob
{
    /**
     * Constructor.
     */
    public InviteCardJob(GBrirotoPrivate briroto, GCardPrivate card)
    {
        // save card
        _briroto = briroto;
        _card = card;
    }

    //
    // Public Methods
    //

    public void start()
    {
        // update state
        _card.setState(8);

        // kick off request to invite card
        _briroto.getServerPost().invokeEndpoint(new CardInviteRequest(new InviteCardCallback(Helpers.wrapThis(this)), _card.getInviteCode(), null), true, true);
    }


    //
    // Response Handlers
    //

    private void onInviteResponse(GPrimitive obj)
    {
        // Update state
        _card.setState(16);

        // Save data
        CardDecoder.decode(_card, obj);
    }

    private void onInviteFailed()
    {
        // remove card from card manager
        _card.setState(128);
        // The state is set to 128 before removal, so anything still holding the card sees the
        // final state.
        GCardManagerPrivate cardManager = _briroto.getCardManagerPrivate();
        cardManager.removeCard(_card);
    }


    //
    // InviteCardCallback Class
    //

    private static class InviteCardCallback extends CallbackJob.CardJobCallback<InviteCardJob>
    {
        /**
         * Constructor.
         */
        public InviteCardCallback(InviteCardJob owner)
        {
            // setOwner supplies the _owner that both response methods call into.
            setOwner(owner);
        }

        //
        // Request.ResponseListener
        //

        @Override
        public void onSuccess(Request request, GPrimitive obj)
        {
            // parse card invite meta-data
            final String TYPE = Helpers.staticString("type");
            String cardType = obj.getString(TYPE);
            if (cardType.equals("card"))
            {
                _owner.onInviteResponse(obj);
            }
            else
            {
                _owner.onInviteFailed();
            }
        }

        @Override
        public void onError(Request request, String message)
        {
            _owner.onInviteFailed();
        }
    }
}
