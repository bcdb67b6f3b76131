package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Base of the requests that create an invite on the server. The body is the invite's message
 * ({"type","subtype","name","address","reference","brand","text"}) plus "locale", "region",
 * "send" ("server" when the server delivers it, "client" when the app does) and, when given,
 * "destination". The answer is {"response":{"invite":invite[,"ticket":ticket]}}; an invite in state
 * 4 was delivered by the server, any other is handed to the app to send.
 *
 * Subclasses set their fields, name the path in appendUrl and call initRequest. m_priority is the
 * type of the events raised on the ticket (or the group), and m_carrier_error, m_app_error and m_share_error the
 * codes for an invite created (to be sent by the app), sent, and failed; a type of 0 raises none.
 */
abstract class InviteRequestBase extends BaseEndpoint
{
    /**
     * Starts delivering an invite that the server created but does not send. Invites that need no
     * delivery (public and link invites) count as sent at once, those without an address fail,
     * and the rest go to the app, which sends them and reports the outcome.
     */
    public static class InviteTaskStarter
    {
        /**
         * @param target the object told of the outcome, or null for the ticket
         */
        public InviteTaskStarter(GBrirotoPrivate briroto, GTicketPrivate ticket, GInvitePrivate invite, GEventListener target, int eventType, int createdCode, int sentCode, int failedCode)
        {
            m_briroto = briroto;
            m_invite = invite;
            m_target = (null != target) ? target : ticket;
            m_eventType = eventType;
            m_createdCode = createdCode;
            m_sentCode = sentCode;
            m_failedCode = failedCode;
        }

        public void execute()
        {
            int type = m_invite.getType();
            if ((9 == type) || (10 == type))
            {
                m_invite.setState(4);
                notify(m_sentCode);
            }
            else if (((1 == type) || (2 == type) || (3 == type)) && Helpers.isEmpty(m_invite.getAddress()))
            {
                m_invite.setState(7);
                notify(m_failedCode);
            }
            else
            {
                m_invite.setState(3);
                notify(m_createdCode);
            }
        }

        private void notify(int code)
        {
            if ((0 != m_eventType) && (null != m_target))
            {
                m_target.eventsOccurred(m_briroto, m_eventType, code, m_target);
            }
        }

        private GBrirotoPrivate m_briroto;
        private GInvitePrivate m_invite;
        private GEventListener m_target;
        private int m_eventType;
        private int m_createdCode;
        private int m_sentCode;
        private int m_failedCode;
    }

    InviteRequestBase()
    {
    }

    /**
     * Appends the path of the create call.
     */
    public void appendUrl(StringBuilder builder)
    {
    }

    /**
     * Completes the request once the subclass has set its fields: both names of each field are
     * made to agree, the body is built and the invite is marked as being created.
     */
    protected void initRequest()
    {
        m_briroto = _briroto = (null != m_briroto) ? m_briroto : _briroto;
        m_invite = _invite = (null != m_invite) ? m_invite : _invite;
        m_contact = _message = (null != m_contact) ? m_contact : _message;

        // An invite of a group is reported on the group (type 10): 0x2 created, for the app to
        // send, 0x4 sent, 0x8 failed.
        if ((null != _group) && (0 == m_priority))
        {
            m_priority = 10;
            m_carrier_error = 0x2;
            m_app_error = 0x4;
            m_share_error = 0x8;
        }

        GPrimitive body = (m_contact instanceof GPrimitive) ? ((GPrimitive)m_contact).clone() : new Primitive(2);
        body.put(Helpers.staticString("locale"), Helpers.urlEncode(Platform.getLanguage()));
        body.put(Helpers.staticString("region"), Helpers.urlEncode(Platform.getRegion()));
        body.put(Helpers.staticString("send"), isSentByServer() ? Helpers.staticString("server") : Helpers.staticString("client"));
        if (m_destination instanceof GPrimitive)
        {
            body.put(Helpers.staticString("destination"), (GPrimitive)m_destination);
        }
        m_body = JsonSerializer.toString(body);

        m_invite.setState(1);
        result = m_response = new ServerResponse(true, false);
    }

    //---------------------------------------------------------------------------------------------
    // GApiEndpoint
    //---------------------------------------------------------------------------------------------

    @Override
    public boolean url(StringBuilder builder)
    {
        appendUrl(builder);
        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public String post()
    {
        return m_body;
    }

    @Override
    public void cancel()
    {
        result = m_response = new ServerResponse(true, false);
    }

    @Override
    public boolean process()
    {
        if (!m_response.status.equals("ok"))
        {
            m_invite.setError(new ServerError(1, m_response.error, m_response.errorDetail));
            m_invite.setState(7);
            notify(m_share_error);
            return false;
        }

        GPrimitive data = m_response.getBody();
        if ((null != data) && data.isObject())
        {
            GPrimitive invite = data.get(Helpers.staticString("invite"));
            if ((null != invite) && invite.isObject())
            {
                InviteImpl received = new InviteImpl();
                received.decode(invite);
                m_invite.merge(m_briroto, received);
            }

            GPrimitive ticket = data.get(Helpers.staticString("ticket"));
            if ((null != m_ticket) && (null != ticket) && ticket.isObject())
            {
                m_ticket.merge(TicketDecoder.decodeTicket(ticket, false), m_briroto, true, true);
            }
        }

        if (4 == m_invite.getState())
        {
            notify(m_app_error);
        }
        else
        {
            new InviteTaskStarter(m_briroto, m_ticket, m_invite, (null != m_ticket) ? null : _group, m_priority, m_carrier_error, m_app_error, m_share_error).execute();
        }
        return true;
    }

    //---------------------------------------------------------------------------------------------
    // Internal
    //---------------------------------------------------------------------------------------------

    /**
     * Email invites are delivered by the server, SMS invites unless the device sends its own
     * texts; the app delivers all others.
     */
    private boolean isSentByServer()
    {
        int type = m_invite.getType();
        return (3 != type) ? InviteImpl.isAutoAccepted(type) : InviteImpl.isAutoAccepted(m_briroto);
    }

    private void notify(int code)
    {
        GEventListener target = (null != m_ticket) ? m_ticket : _group;
        if ((0 != m_priority) && (null != target))
        {
            target.eventsOccurred(m_briroto, m_priority, code, target);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------------------------------

    protected GBrirotoPrivate m_briroto;
    protected GBrirotoPrivate _briroto;
    protected GInvitePrivate m_invite;
    protected GInvitePrivate _invite;
    protected GTicketPrivate m_ticket;
    protected GGroupPrivate _group;
    /** The invite's message, the base of the body. */
    protected Object m_contact;
    protected Object _message;
    protected Object m_destination;

    /** Event type and the codes for created, sent and failed. */
    protected int m_priority;
    protected int m_carrier_error;
    protected int m_app_error;
    protected int m_share_error;

    /** Retry settings some subclasses give; the batch (BatchRequest) decides retries itself. */
    protected int _maxRetries;
    protected int _retryDelayInSeconds;
    protected int _retryBackoff;
    protected int _maxBatchCount;

    private ServerResponse m_response;
    private String m_body;
}
