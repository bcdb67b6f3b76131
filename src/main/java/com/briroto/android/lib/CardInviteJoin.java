/*
 * Joins a card through an invite. start sends a CardInviteRequest carrying the invite code and the
 * card id, and InviteCallback handles the reply on the job it is bound to. A reply whose "type" is
 * "card_member" is decoded into a new member and added to the card. Any other reply, and any
 * error, instead fires an invite event on the card with the invite as target.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardInviteJoin
    extends CallbackJob
{
    public CardInviteJoin(GBrirotoPrivate briroto,
                          GCardPrivate card,
                          GCardInvitePrivate invite)
    {
        super();
        m_briroto = briroto;
        m_card = card;
        m_invite = invite;
    }

    //---------------------------------------------------------------------------------------------
    // Local methods
    //---------------------------------------------------------------------------------------------

    private void addMemberFromPrimitive(GPrimitive member)
    {
        GCardMemberPrivate cardMember = LibFactory.createCardMember();
        // The member is decoded before it is added, so the card receives it fully filled.
        CardDecoder.decodeMember(cardMember, member);
        m_card.addMember(cardMember);
    }

    private void dispatchInviteEvent()
    {
        // Type 22 and subtype 16384 are passed unchanged to the card's listeners, with the invite
        // as target.
        m_card.eventsOccurred(m_briroto, 22, 16384, m_invite);
    }

    //---------------------------------------------------------------------------------------------
    // Job control
    //---------------------------------------------------------------------------------------------

    public void start()
    {
        // The callback holds the job, which is how the static inner class reaches the private
        // helpers above.
        CallbackJob.CardJobCallback<CardInviteJoin> listener = new InviteCallback(Helpers.wrapThis(this));
        Request request = new CardInviteRequest(listener, m_invite.getInvite().getCode(), m_card.getId());
        m_briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    //---------------------------------------------------------------------------------------------
    // Inner classes
    //---------------------------------------------------------------------------------------------

    private static class InviteCallback extends CallbackJob.CardJobCallback<CardInviteJoin>
    {
        public InviteCallback(CardInviteJoin job)
        {
            bind(job);
        }

        @Override
        public void onInviteResponse(Request request, GPrimitive obj)
        {
            // On the member branch this callback fires no invite event; only the other branch and
            // the error path do.
            if (obj.getString(Helpers.staticString("type")).equals("card_member"))
            {
                m_job.addMemberFromPrimitive(obj);
            }
            else
            {
                m_job.dispatchInviteEvent();
            }
        }

        @Override
        public void onInviteError(Request request, String errorId)
        {
            // Listeners are notified on failure as well.
            m_job.dispatchInviteEvent();
        }
    }

    //---------------------------------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------------------------------

    private GCardInvitePrivate    m_invite;
}
