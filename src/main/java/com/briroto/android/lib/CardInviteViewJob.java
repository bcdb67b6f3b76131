package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Marks a card invite as viewed on the server. On success the invite is declined and removed from
 * the card; on failure its earlier state is restored and the cards feed is fetched again.
 */
class CardInviteViewJob extends CallbackJob
{
    //  Initialization.
    public CardInviteViewJob(GBrirotoPrivate briroto, GCardPrivate card, GCardInvitePrivate cardInvite)
    {
        //  Initialize.
        _briroto = briroto;
        _card = card;
        _cardInvite = cardInvite;
        // Cast once here so the state setters are available for both the success and the failure
        // paths.
        _invite = (GInvitePrivate)cardInvite.getInvite();
    }

    /**
     * Puts back the state saved in start(). A fresh cards fetch follows so the local feed matches
     * the server after the failed request.
     */
    private void revertState()
    {
        // Revert state
        _invite.setState(_prevState);

        //  Refresh the cards feed directly from this failure.
        CardFetchJob cardFetchJob = new CardFetchJob(_briroto, _card, false, true, false);
        cardFetchJob.start();
    }

    /**
     * Sets the state before removing the invite, so anything reacting to the removal already sees
     * state 6.
     */
    private void declineInvite()
    {
        // Set the new invite state
        _invite.setState(6);

        // Remove the invite from the card
        _card.removeInvite(_cardInvite);
    }

    public void start()
    {
        //  Remember the current state so it can be restored on failure.
        _prevState = _invite.getState();
        // The previous state must be read before this line, or a failure would restore 5 instead
        // of the original state.
        _invite.setState(5);

        //  Send the request.
        CardInviteViewCallback callback = new CardInviteViewCallback(Helpers.wrapThis(this));
        CardInviteViewRequest request = new CardInviteViewRequest(callback, _card, _cardInvite);
        _briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    //  Callback listener implementation for Invite View.
    private static class CardInviteViewCallback extends CardJobCallback<CardInviteViewJob>
    {
        public CardInviteViewCallback(CardInviteViewJob job)
        {
            setJob(job);
        }

        @Override
        public void onSuccess(Request request, GPrimitive response)
        {
            //  On success, decline the invite and remove it from the card.
            _job.declineInvite();
        }

        @Override
        public void onError(Request request, String errorString)
        {
            // An "invalid_access" error skips revertState, so neither the state restore nor the
            // feed refetch happens on that path.
            if (errorString.equals("invalid_access"))
            {
                //  Handle invalid access token as a special case.
                _job.handleInvalidAccess();
            }
            else
            {
                // On failure, revert the invite state.
                _job.revertState();
            }
        }
    }

    private static class CardInviteViewRequest extends Request
    {
        public CardInviteViewRequest(ResponseListener listener, GCardPrivate card, GCardInvitePrivate cardInvite)
        {
            //  Initialize.
            this.listener = listener;
            _card = card;
            _cardInvite = cardInvite;
        }

        @Override
        public boolean url(StringBuilder request)
        {
            request.append("cards/");
            request.append(_card.getId());

            request.append("/invites/");
            request.append(_cardInvite.getId());

            // Builds "cards/<cardId>/invites/<inviteId>?activity=true".
            request.append("?activity=true");
            return true;
        }

        @Override
        public int methodType()
        {
            return 4;
        }

        private GCardPrivate    _card;
        private GCardInvitePrivate  _cardInvite;
    }

    private GInvitePrivate      _invite;
    private int                 _prevState;
    private GCardInvitePrivate  _cardInvite;
}
