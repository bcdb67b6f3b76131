/*
 * Sends one of our tickets to the server to be created, then handles the answer. The constructor
 * builds the JSON body once and sets each invite to state 1 while doing so, so post returns the
 * same text on every send. shouldAdd answers 4 for another create of the same ticket object and 0
 * otherwise. process reports the outcome to the history manager, then either raises an event or
 * starts an invite task for each invite.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Creates a ticket of ours on the server, with its invites:
 * POST users/self/create_ticket {"duration":ms,"message","name","reference",
 * "destination":{"lat","lng","name"},"travel_mode":{"type"},"locale","region",
 * "invites":[{"type","subtype","name","address","reference","brand","text","send"}..]}.
 * The answer is the created ticket in the server's form (see TicketDecoder), its invites with
 * their codes and states; invites the server did not deliver (state other than 4) are handed to
 * the app to send.
 */
class TicketCreateRequest extends Request
{
    public TicketCreateRequest(GBrirotoPrivate briroto, GTicketPrivate ticket)
    {
        _briroto = briroto;
        _ticket = ticket;
        // Built here, not in post, so the invite states change only once and the body stays the
        // same across resends.
        _body = buildBody();
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("users/self/create_ticket");
        return false;
    }

    @Override
    public String post()
    {
        return _body;
    }

    /**
     * A ticket is never created twice, however the batch is retried.
     */
    @Override
    public int shouldAdd(GApiEndpoint endpoint)
    {
        // The tickets are compared by reference, so requests for two separate but equal ticket
        // objects each answer 0.
        return ((endpoint instanceof TicketCreateRequest) && (((TicketCreateRequest)endpoint)._ticket == _ticket)) ? 4 : 0;
    }

    @Override
    public boolean process()
    {
        HistoryManager history = (HistoryManager)_briroto.getHistoryManager();
        // result2 is read as the parsed answer. A status other than "ok", or a body that is
        // missing or not an object, marks the ticket failed in history and returns false.
        GPrimitive data = result2.getBody();
        if (!result2.status.equals("ok") || (null == data) || !data.isObject())
        {
            Debug.log(5, Helpers.staticString("[TicketCreateRequest] Failed: ") + Helpers.safeStr(result2.error));
            history.ticketFailed(_ticket);
            return false;
        }

        // The answer is decoded as a not-watching ticket and handed to history together with our
        // local ticket.
        history.ticketCreated(_ticket, TicketDecoder.decodeTicket(data, false));

        // Invites the server did not deliver go to the app.
        GArray<GInvite> invites = _ticket.getInvites();
        for (int ii = 0, count = invites.length(); ii < count; ++ii)
        {
            GInvitePrivate invite = (GInvitePrivate)invites.at(ii);
            // Each invite in state 4 raises event 0x2000 on the ticket, once per invite; every
            // other invite gets an InviteTaskStarter that also carries 0x2000 among its values.
            if (4 == invite.getState())
            {
                _ticket.eventsOccurred(_briroto, 4, 0x2000, _ticket);
            }
            else
            {
                new InviteRequestBase.InviteTaskStarter(_briroto, _ticket, invite, null, 4, 0x1000, 0x2000, 0x10000).execute();
            }
        }
        return true;
    }

    private String buildBody()
    {
        GPrimitive body = new Primitive(2);
        // Duration in milliseconds; it is always sent, even when zero.
        body.put(Helpers.staticString("duration"), _ticket.getDuration());
        putString(body, Helpers.staticString("message"), _ticket.getMessage());
        putString(body, Helpers.staticString("name"), _ticket.getName());
        putString(body, Helpers.staticString("reference"), _ticket.getReference());
        // Locale and region always come from the platform, not from the ticket.
        body.put(Helpers.staticString("locale"), Platform.getLanguage());
        body.put(Helpers.staticString("region"), Platform.getRegion());

        GPlace destination = _ticket.getDestination();
        if (null != destination)
        {
            GPrimitive place = new Primitive(2);
            place.put(Helpers.staticString("lat"), destination.getLatitude());
            place.put(Helpers.staticString("lng"), destination.getLongitude());
            putString(place, Helpers.staticString("name"), destination.getName());
            body.put(Helpers.staticString("destination"), place);
        }

        GTravelMode travelMode = _ticket.getTravelMode();
        // A mode of 0 leaves travel_mode out of the body entirely.
        if ((null != travelMode) && (0 != travelMode.getMode()))
        {
            GPrimitive mode = new Primitive(2);
            mode.put(Helpers.staticString("type"), TravelModeImpl.modeToName(travelMode.getMode()));
            body.put(Helpers.staticString("travel_mode"), mode);
        }

        GPrimitive invites = new Primitive(1);
        GArray<GInvite> list = _ticket.getInvites();
        for (int ii = 0, count = list.length(); ii < count; ++ii)
        {
            GInvitePrivate invite = (GInvitePrivate)list.at(ii);
            // The send key is added to the primitive that getMessage returns, and that primitive
            // becomes the list item.
            GPrimitive item = invite.getMessage();
            // For type 3 the app-wide setting on briroto decides; other types decide by their type
            // alone. True sends "server", false sends "client".
            boolean server = (3 == invite.getType()) ? InviteImpl.isAutoAccepted(_briroto) : InviteImpl.isAutoAccepted(invite.getType());
            item.put(Helpers.staticString("send"), server ? Helpers.staticString("server") : Helpers.staticString("client"));
            invites.put(item);
            // Every listed invite is set to state 1 while the body is built.
            invite.setState(1);
        }
        body.put(Helpers.staticString("invites"), invites);
        return JsonSerializer.toString(body);
    }

    /**
     * Null and empty values are left out, so these keys appear only when they have text.
     */
    private static void putString(GPrimitive primitive, String key, String value)
    {
        if (!Helpers.isEmpty(value))
        {
            primitive.put(key, value);
        }
    }

    private GBrirotoPrivate _briroto;
    private GTicketPrivate  _ticket;
    private String          _body;
}
