/*
 * Sends one card invite to the server and applies the reply to the invite and its card. start
 * posts only once, for an invite in state 0 whose card invite has no id yet; it decides
 * auto-accept first and passes that flag to the endpoint. The response handler dispatches on the
 * reply: a card_invite reply decodes into the card invite, a card_member reply replaces the invite
 * with a new member, and any other reply or error marks the invite 7 and removes it. Only
 * invalid_access completes the job here.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardInviteRequest2 extends CallbackJob
{
    private static class InviteResponseHandler extends CallbackJob.CardJobCallback<CardInviteRequest2>
    {
        @Override
        public void onSuccess(Request request, GPrimitive response)
        {
            // Any response type other than card_invite or card_member is treated the same as the
            // invite being removed.
            String type = response.getString(Helpers.staticString("type"));
            if (type.equals("card_invite"))
            {
                target.handleCardInvite(response);
            }
            else if (type.equals("card_member"))
            {
                target.handleCardMember(response);
            }
            else
            {
                target.onInviteRemoved();
            }
        }

        @Override
        public void onError(Request request, String reason)
        {
            // Every error reason except invalid_access goes through onInviteRemoved, which also
            // drops the invite from the card.
            if (reason.equals("invalid_access"))
            {
                target.onInvalidAccess();
            }
            else
            {
                target.onInviteRemoved();
            }
        }

        public InviteResponseHandler(CardInviteRequest2 job)
        {
            setTarget(job);
        }
    }

    private boolean accepted;
    private GCardInvitePrivate cardInvite;
    private GInvitePrivate invite;

    private void handleCardInvite(GPrimitive response)
    {
        CardDecoder.decode(cardInvite, response);
        // An auto-accepted invite finishes here at state 4 with event 25/2; otherwise an
        // InviteTaskStarter is started with the invite and card invite to carry it further.
        if (accepted)
        {
            invite.setState(4);
            cardInvite.eventsOccurred(briroto, 25, 2, cardInvite);
        }
        else
        {
            (new InviteRequestBase.InviteTaskStarter(briroto, null, invite, cardInvite, 25, 1, 2, 4)).execute();
        }
    }

    private void handleCardMember(GPrimitive prim)
    {
        // A member reply means the invite became a membership: the invite is marked 4, its event
        // fires, and it is swapped on the card for a freshly decoded member.
        invite.setState(4);
        cardInvite.eventsOccurred(briroto, 25, 2, cardInvite);
        card.removeInvite(cardInvite);
        GCardMemberPrivate member = LibFactory.createCardMember();
        CardDecoder.decode(member, prim);
        card.addMember(member);
    }

    private void updateAccepted()
    {
        // Type 3 takes its auto-accept setting from the Briroto instance. Every other type takes
        // it from the type itself.
        int type = invite.getType();
        // Example: an invite of type 3 asks isAutoAccepted with the Briroto instance, while an
        // invite of type 11 asks it with the number 11.
        if (type != 3)
        {
            accepted = InviteImpl.isAutoAccepted(type);
        }
        else
        {
            accepted = InviteImpl.isAutoAccepted(briroto);
        }
    }

    private void onInviteRemoved()
    {
        invite.setState(7);
        cardInvite.eventsOccurred(briroto, 25, 4, cardInvite);
        card.removeInvite(cardInvite);
    }

    public void onInvalidAccess()
    {
        // Unlike onInviteRemoved, the invite stays attached to the card here, and the job is
        // completed.
        invite.setState(7);
        cardInvite.eventsOccurred(briroto, 25, 4, cardInvite);
        complete();
    }

    public void start()
    {
        // A non-empty id means the card invite already exists on the server, so nothing is posted
        // again.
        if (!Helpers.isEmpty(cardInvite.getId())) {
            return;
        }
        if (invite == null || invite.getState() != 0) {
            return;
        }
        updateAccepted();
        // Moving the state off 0 before posting makes a second start return at the check above
        // instead of sending twice.
        invite.setState(1);
        briroto.getServerPost().invokeEndpoint(new CardInviteEndpoint(new InviteResponseHandler(Helpers.wrapThis(this)), card, cardInvite, accepted), true, true);
    }

    public CardInviteRequest2(GBrirotoPrivate briroto, GCardPrivate card, GCardInvitePrivate invite)
    {
        this.briroto = briroto;
        this.card = card;
        cardInvite = invite;
        // The cast requires the invite wrapped by the card invite to be a GInvitePrivate.
        this.invite = ((GInvitePrivate)cardInvite.getInvite());
    }
}
