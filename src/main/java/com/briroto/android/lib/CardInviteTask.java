package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * CardInviteTask class
 *   This job is responsible for handling all the necessary state
 *   changes involved in inviting a member into a card.
 */
class CardInviteTask extends CallbackJob
{
    /**
     * Card ticket being worked with.
     */
    private GCardTicketPrivate cardTicket;

    /**
     * Member a ticket is being attached to.
     */
    private GCardMemberPrivate member;

    /**
     * Ticket being decorated with all the necessary info to
     * make it a card ticket.
     */
    private GTicket ticket;

    /**
     * Invite being sent.
     */
    private GInvite invite;

    /**
     * Disconnects any previously attached ticket from this member.
     */
    private void detachTicket()
    {
        // Just remove old ticket from member
        member.setTicket(null);
    }

    /**
     * Fires off the server request if valid ticket, otherwise
     * acts as if the send failed.
     */
    private void sendTicket()
    {
        // Create invite for the ticket, add it, and if
        // successful, begin listening to ticket notifications.
        invite = BrirotoFactory.createInvite(6, null, null);
        // The invite carries the card ticket's reference, and the ticket is then tagged with
        // card_id.
        invite.setReference(cardTicket.getReference());
        ticket.addInvite(invite);

        // Add reference to the card to ticket.
        GPrimitive cardRef = CoreFactory.createPrimitive(card.getId());
        ticket.appendData(0L, Helpers.staticString("card_id"), cardRef);
        // The listener is added before sendTicket is called, so completion or failure events
        // raised during the send are not missed.
        TicketSendListener sendListener = new TicketSendListener(Helpers.wrapThis(this));
        ticket.addListener(sendListener);

        // Request ticket creation.  This will
        // ultimately result in either postCardUpdate
        // or failSend being called.
        if (!briroto.sendTicket(ticket))
        {
            // If briroto refuses the ticket, no completion event will come, so the failure is
            // handled directly.
            ticket.removeListener(Helpers.wrapThis(sendListener));
            failSend();
        }
    }

    /**
     * Determines whether valid ticket exists yet, and if so attaches
     * that ticket to this member.  If valid invite ticket doesn't
     * exist, attempts to register the invite.
     */
    private void joinByInviteCode()
    {
        // Extract invite code from ticket
        String code = cardTicket.getInviteCode();

        // See if we already know about this ticket
        GTicketPrivate hitTicket = (GTicketPrivate)briroto.getUserManager().findTicketByInviteCode(code);
        // A local ticket with the same invite code is reused without registering the code again.
        if (null != hitTicket)
        {
            // Ticket already exists locally, so just
            // attach to member.
            attachTicket(hitTicket);
            return;
        }

        // It does not yet exist, so begin registration
        // process, then wait for registration to
        // succeed.  Need to add listener to both
        // the briroto instance and the registration.
        GEventSink listener = briroto.decodeInvite(code, 1);
        // null means no registration started. The member keeps whatever ticket it had and nothing
        // further happens.
        if (null == listener)
        {
            // Nothing to listen to.
            return;
        }

        // Add both listeners
        InviteCodeListener inviteListener = new InviteCodeListener(Helpers.wrapThis(this), code);
        // The same listener goes on the registration sink and on briroto. It removes itself only
        // from briroto.
        listener.addListener(inviteListener);
        briroto.addListener(inviteListener);
    }

    /**
     * Fetches the ticket needed to fill up the ticket primitive.
     */
    private void joinByTicketId()
    {
        // See if we already know about this ticket
        String id = cardTicket.getTicketId();
        GTicketPrivate ticket = (GTicketPrivate)(briroto.getHistoryManager().findTicketByTicketId(id));
        // If the ticket is not in history, nothing is attached and no event fires.
        if (null != ticket)
        {
            // We were able to get a hold of the ticket.
            attachTicket(ticket);
        }
    }

    /**
     * Expires the ticket.
     */
    private void expireTicket()
    {
        // Simply forward call as long as ticket is valid
        if (null != ticket)
        {
            ticket.expire();
        }
    }

    /**
     * Begin the process of reverting all changes associated with
     * attempting to invite a member into a group.  Responsible for
     * resetting internal state and firing callbacks.
     */
    private void failSend()
    {
        // Inform invite a problem has occurred.
        invite.completeClientSideSend(false);

        // Remove the ticket registered against member
        detachTicket();
    }

    /**
     * Reverts the send after the card update request failed.
     */
    private void abortSend()
    {
        // Inform invite a problem has occurred.
        invite.completeClientSideSend(false);

        // Remove the ticket registered against member
        detachTicket();
    }

    /**
     * Synchronize card correctly with new server state.
     */
    private void onSendSuccess(GPrimitive json)
    {
        // Decode the server response into the card ticket.
        CardDecoder.decode(cardTicket, json);

        // Complete client side work of send
        invite.completeClientSideSend(true);
    }

    /**
     * Expires the ticket after the expire request failed.
     */
    private void retryExpire()
    {
        // The retry is a direct expireTicket, not another expire request.
        expireTicket();
    }

    /**
     * Notify backend of card changes.
     */
    private void postCardUpdate()
    {
        // Update card ticket with ticket and invite info.
        cardTicket.setTicketId(ticket.getId());
        // Needs the ticket and invite set by start and sendTicket. Runs only after the ticket send
        // completed.
        cardTicket.setInviteCode(invite.getCode());

        // Invoke the endpoint
        briroto.getServerPost().invokeEndpoint(new CardTicketJob(new InviteResponseCallback(Helpers.wrapThis(this)), card, cardTicket), true, true);
    }

    /**
     * Attempts to assign correct ticket to member.
     */
    public void join()
    {
        // The self member joins through the ticket id found in history, and other members through
        // the invite code.
        if (member.isSelf())
        {
            // Fetch the ticket which is being added into the card
            joinByTicketId();
        }
        else
        {
            // Begin registration of card ticket for the given member.
            joinByInviteCode();
        }
    }

    /**
     * Links the card ticket to the card and member, then sends
     * the ticket.
     */
    public void start()
    {
        // Grab ticket from card ticket
        ticket = cardTicket.getTicket();

        // Link card id and member
        cardTicket.setCardId(card.getId());
        // The member is linked before the send, which is why failSend and abortSend detach it.
        member.setTicket(cardTicket);

        // Begin the actual job of updating
        sendTicket();
    }

    /**
     * Asks the backend to expire the card, then expires the ticket.
     */
    public void stop()
    {
        // ticket is reloaded here because stop can run without start, and the expire callbacks use
        // it.
        ticket = cardTicket.getTicket();
        briroto.getServerPost().invokeEndpoint(new ExpireCardJob(new ExpireResponseCallback(Helpers.wrapThis(this)), card), true, true);
    }

    /**
     * Callback for card ticket listener.
     */
    private static class InviteResponseCallback extends CallbackJob.CardJobCallback<CardInviteTask>
    {
        /**
         * Constructor.
         *
         * @param job Card invite job.
         */
        public InviteResponseCallback(CardInviteTask job)
        {
            setJob(job);
        }

        @Override
        public void onSuccess(Request request, GPrimitive data)
        {
            job.onSendSuccess(data);
        }

        @Override
        public void onError(Request request, String errorType)
        {
            // invalid_access goes to the base job's handler, and every other error rolls back the
            // send.
            if (errorType.equals("invalid_access"))
            {
                job.handleInvalidAccess();
            }
            else
            {
                job.abortSend();
            }
        }
    }

    /**
     * Callback for expire card ticket listener.
     */
    private static class ExpireResponseCallback extends CallbackJob.CardJobCallback<CardInviteTask>
    {
        /**
         * Constructor.
         *
         * @param job Card invite job.
         */
        public ExpireResponseCallback(CardInviteTask job)
        {
            setJob(job);
        }

        @Override
        public void onSuccess(Request request, GPrimitive data)
        {
            job.expireTicket();
        }

        @Override
        public void onError(Request request, String errorType)
        {
            // invalid_access goes to the base job's handler, and every other error expires the
            // ticket locally.
            if (errorType.equals("invalid_access"))
            {
                job.handleInvalidAccess();
            }
            else
            {
                job.retryExpire();
            }
        }
    }

    /**
     * Listener for ticket being sent to backend.
     */
    private static class TicketSendListener implements GEventListener
    {
        /**
         * Owning CardInviteTask.
         */
        private CardInviteTask owner;

        /**
         * Constructor.
         *
         * @param job Task for sending ticket to backend.
         */
        public TicketSendListener(CardInviteTask job)
        {
            owner = job;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int mask, Object extra)
        {
            // Check if ticket send completed
            if (4 == type)
            {
                // Failure bits are checked before the completion bit, so a mask holding both
                // counts as a failure.
                if (0 != (0x110000 & mask))
                {
                    // Ticket send failed.
                    owner.failSend();
                    // The listener is removed only after a failure or a completion. Other ticket
                    // events leave it attached.
                    owner.ticket.removeListener(Helpers.wrapThis(this));
                }
                else if (0 != (mask & 0x1000))
                {
                    // Ticket has completed update, so request back
                    // end update.
                    owner.postCardUpdate();
                    owner.ticket.removeListener(Helpers.wrapThis(this));
                }
            }
        }
    }

    /**
     * User has successfully entered invite code.  Method allows
     * listening to briroto instance and ensuring the correct ticket
     * is received and the backend reflects the named invites list
     * properly.
     */
    private static class InviteCodeListener implements GEventListener
    {
        /**
         * Invite code being validated.
         */
        private String code;

        /**
         * Owner of listener.
         */
        private CardInviteTask owner;

        /**
         * Constructor.
         *
         * @param job  Invite task.
         * @param code Invite code.
         */
        public InviteCodeListener(CardInviteTask job, String code)
        {
            this.owner = job;
            this.code = code;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int events, Object source)
        {
            if (1 == type)
            {
                // Check for user ticket
                if (0 != (events & 0x100000))
                {
                    // Has fully created ticket, forward on to member
                    // and pull data from ticket into card.
                    GUserTicket userTicket = (GUserTicket)source;
                    // Events for other user tickets reach this same briroto listener, so the
                    // invite code comparison filters them out.
                    if (!Helpers.safeEquals(userTicket.getTicket().getCode(), code))
                    {
                        // This ticket has nothing to do with us.
                        return;
                    }

                    // Detach from channel manager and attach back to briroto
                    GTicketPrivate ticket = (GTicketPrivate)(userTicket.getTicket());
                    // The ticket is detached and given the card reference before viewTicket is
                    // called.
                    ticket.setStandalone(false);
                    ticket.setReference(owner.cardTicket.getReference());
                    briroto.viewTicket(userTicket);

                    // Send ticket off
                    owner.attachTicket((GTicketPrivate)(userTicket.getTicket()));
                    // Removed only from briroto. It also stays registered on the registration
                    // sink.
                    briroto.removeListener(Helpers.wrapThis(this));

                    // Cause immediate contact with server.
                    ((GBrirotoPrivate)briroto).getServerPost().doPost(5000);
                }
            }
            else if (2 == type && 0 != (events & 2))
            {
                // Invalid invite.
                owner.detachTicket();
                briroto.removeListener(Helpers.wrapThis(this));
            }
        }
    }

    /**
     * Attaches an existing ticket to the member.
     *
     * @param ticket Ticket to attach.
     */
    private void attachTicket(GTicketPrivate ticket)
    {
        cardTicket.setTicket(ticket);
        // The member is notified after the ticket is set, so listeners see the new ticket.
        member.eventsOccurred(briroto, 24, 4, member);
    }

    /**
     * Primary constructor for creating a invite job.
     *
     * @param briroto    Briroto instance.
     * @param card       Card being updated.
     * @param cardTicket Ticket being added to the card.
     */
    public CardInviteTask(GBrirotoPrivate briroto, GCardPrivate card, GCardTicketPrivate cardTicket)
    {
        this.briroto = briroto;
        this.card = card;
        // This constructor always uses the card's self member.
        this.member = card.getSelfMember();
        this.cardTicket = cardTicket;
    }

    /**
     * Constructor that allows ticket to already exist within the card.
     *
     * @param briroto    Briroto instance.
     * @param member     Member in a card.
     * @param cardTicket Recepient ticket.
     */
    public CardInviteTask(GBrirotoPrivate briroto, GCardMemberPrivate member, GCardTicketPrivate cardTicket)
    {
        this.briroto = briroto;
        this.member = member;
        // card is not set by this constructor.
        this.cardTicket = cardTicket;
    }
}
