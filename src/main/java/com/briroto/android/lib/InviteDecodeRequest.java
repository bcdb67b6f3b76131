package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Looks up an invite code on the server: GET invites/{code}. The answer names who shares and what:
 * {"type":"ticket"|"request","owner":{"id","name","avatar"},"ticket":ticket in the server's form
 * (see TicketDecoder)}. A request ticket carries the recipient who asks as its invite.
 *
 * The request is also the sink returned by GBriroto.decodeInvite: its listeners hear type 2 with
 * code 1 (decoded) or 2 (invalid code), the code being the object.
 */
class InviteDecodeRequest extends Request implements GEventSink
{
    public InviteDecodeRequest(GBrirotoPrivate briroto, String code, int source, GInvitePrivate invite)
    {
        _briroto = briroto;
        _code = code;
        _source = source;
        _invite = invite;
        _sink = new CommonSink(Helpers.staticString("InviteDecode"));
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("invites/");
        url.append(Helpers.urlEncode(_code));
        return false;
    }

    /**
     * Every decode of a code is its own request, each with its listeners.
     */
    @Override
    public int shouldAdd(GApiEndpoint endpoint)
    {
        return 0;
    }

    @Override
    public boolean process()
    {
        GBrirotoPrivate briroto = _briroto;
        GPrimitive data = result2.getBody();
        GPrimitive ticketData = (null != data) ? data.get(Helpers.staticString("ticket")) : null;
        if (!result2.status.equals("ok") || (null == ticketData))
        {
            Debug.log(4, Helpers.staticString("[InviteDecodeRequest] Invalid code: ") + _code);
            eventsOccurred(briroto, 2, 2, _code);
            return result2.status.equals("ok");
        }

        // Who shares.
        UserImpl user = new UserImpl();
        GPrimitive owner = data.get(Helpers.staticString("owner"));
        if (null != owner)
        {
            user.setId(owner.getString(Helpers.staticString("id")));
            user.setNicknameCore(owner.getString(Helpers.staticString("name")));
            user.getAvatar().setUrl(owner.getString(Helpers.staticString("avatar")));
        }

        // What is shared: a ticket we watch, known by the code.
        TicketImpl ticket = TicketDecoder.decodeTicket(ticketData, true);
        ticket.setMine(false);
        if (Helpers.isEmpty(ticket.getCode()))
        {
            ticket.setCode(_code);
        }
        if (Helpers.isEmpty(ticket.getId()))
        {
            ticket.setId(ticket.getCode());
        }

        // The invite takes what the server knows about the code (its url, state, views).
        GInvitePrivate received = null;
        GArray<GInvite> invites = ticket.getInvites();
        for (int ii = 0, count = invites.length(); ii < count; ++ii)
        {
            if (_code.equals(invites.at(ii).getCode()))
            {
                received = (GInvitePrivate)invites.at(ii);
            }
        }
        if (null == received)
        {
            GPrimitive codeData = new Primitive(2);
            codeData.put(Helpers.staticString("code"), _code);
            InviteImpl codeInvite = new InviteImpl();
            codeInvite.decode(codeData);
            received = codeInvite;
        }
        _invite.merge(briroto, received);

        boolean request = Helpers.safeEquals(data.getString(Helpers.staticString("type")), Helpers.staticString("request"));
        ((BrirotoImpl)briroto).inviteDecoded(user, ticket, _invite, _source, request);
        eventsOccurred(briroto, 2, 1, _code);
        return true;
    }

    //-----GEventSink-------------------------------------------------------------------------------

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    private GBrirotoPrivate _briroto;
    private String          _code;
    private int             _source;
    private GInvitePrivate  _invite;
    private CommonSink      _sink;
}
