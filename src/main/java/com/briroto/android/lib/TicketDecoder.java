package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Reads tickets in the server's form:
 * {"id","code","reference","name","mine","standalone","state","start_time","end_time","duration",
 *  "app":{"id","name","icon"},"properties":[{"t","pid","n","v"}..],"invites":[invite..]}.
 * The state is its name (see TicketImpl.stateFromString). Properties are kept on the ticket as
 * they are; the partner 0 rows destination, message, eta, route, travel_mode and completed also
 * set the matching ticket fields, the latest row winning. A null value leaves the field unset.
 */
class TicketDecoder
{
    /**
     * Streams one ticket object. It is pushed right after the ticket object opened, takes that
     * object's fields at depth 1 and pops itself when the object closes; ticket and timestamp (the
     * ticket's end time) are set then.
     */
    public static class TicketHandler extends JsonSerializer.TreeBuilder
    {
        public TicketHandler(GJsonHandlerStack parser)
        {
            super(parser, 1);
            // The object this handler collects was opened before it was pushed.
            super.startObject(1);
            ticket = new TicketImpl(false);
        }

        @Override
        public boolean endObject(int depth)
        {
            boolean result = super.endObject(depth);
            if (1 == depth)
            {
                GPrimitive data = getResult();
                TicketImpl decoded = new TicketImpl(false);
                apply(decoded, data);
                ticket = decoded;
                timestamp = decoded.getExpireTime();
            }
            return result;
        }

        public GTicket ticket;
        public long timestamp;
    }

    public static TicketImpl decodeTicket(GPrimitive data, boolean watching)
    {
        TicketImpl ticket = new TicketImpl(watching);
        apply(ticket, data);
        return ticket;
    }

    /**
     * Fills a detached ticket from its server form.
     */
    public static void apply(TicketImpl ticket, GPrimitive data)
    {
        ticket.setId(data.getString(Helpers.staticString("id")));

        String code = data.getString(Helpers.staticString("code"));
        if (!Helpers.isEmpty(code))
        {
            ticket.setCode(TicketCode.cleanupInviteCode(code));
        }
        ticket.setReference(data.getString(Helpers.staticString("reference")));
        ticket.setName(data.getString(Helpers.staticString("name")));

        if (data.hasKey(Helpers.staticString("mine")))
        {
            ticket.setMine(data.getBool(Helpers.staticString("mine")));
        }
        if (data.hasKey(Helpers.staticString("standalone")))
        {
            ticket.setStandalone(data.getBool(Helpers.staticString("standalone")));
        }

        // The start time goes first so the end time can derive the duration; a given duration
        // then wins.
        ticket.setStartTime(data.getLong(Helpers.staticString("start_time")));
        ticket.setExpireTime(data.getLong(Helpers.staticString("end_time")), true);
        if (data.hasKey(Helpers.staticString("duration")))
        {
            ticket.setDuration(data.getLong(Helpers.staticString("duration")));
        }
        ticket.setState(TicketImpl.stateFromString(data.getString(Helpers.staticString("state"))));

        GPrimitive app = data.get(Helpers.staticString("app"));
        if (null != app)
        {
            AppProfile owner = new AppProfile();
            owner.decode(app);
            ticket.setOwner(owner);
        }

        GPrimitive properties = data.get(Helpers.staticString("properties"));
        if (null != properties)
        {
            for (int ii = 0, count = properties.size(); ii < count; ++ii)
            {
                applyProperty(ticket, properties.get(ii));
            }
        }

        GPrimitive invites = data.get(Helpers.staticString("invites"));
        if (null != invites)
        {
            for (int ii = 0, count = invites.size(); ii < count; ++ii)
            {
                InviteImpl invite = new InviteImpl();
                invite.decode(invites.get(ii));
                ticket.addInviteCore(invite);
            }
        }
    }

    private static void applyProperty(TicketImpl ticket, GPrimitive row)
    {
        long time = row.getLong(Helpers.staticString("t"));
        long partnerId = row.getLong(Helpers.staticString("pid"));
        String name = row.getString(Helpers.staticString("n"));
        GPrimitive value = row.get(Helpers.staticString("v"));
        if (Helpers.isEmpty(name) || (null == value))
        {
            return;
        }

        // A row older than the one already kept under the same name is skipped.
        GDataRow current = ticket.getPropertyData(partnerId, name);
        if ((current instanceof DataValueEntry) && (((DataValueEntry)current).getTime() > time))
        {
            return;
        }
        ticket.setProperty(time, partnerId, name, value);

        if ((0 != partnerId) || (64 == value.type()))
        {
            return;
        }

        if (name.equals("destination"))
        {
            ticket.setDestination(new PlaceImpl(value.getDouble(Helpers.staticString("lat")),
                                                value.getDouble(Helpers.staticString("lng")),
                                                value.getString(Helpers.staticString("name"))));
        }
        else if (name.equals("message"))
        {
            ticket.setMessage(value.getString());
        }
        else if (name.equals("eta"))
        {
            ticket.setEta(value.getLong(Helpers.staticString("eta_ts")), value.getLong(Helpers.staticString("eta")));
            String type = value.getString(Helpers.staticString("type"));
            if (!Helpers.isEmpty(type))
            {
                ticket.setEtaType(type);
            }
        }
        else if (name.equals("route"))
        {
            LocationTrack route = (LocationTrack)TrackDecoder.decode(value.getString(Helpers.staticString("points")));
            route.setSource((int)value.getLong(Helpers.staticString("src")));
            route.setDistance((int)value.getLong(Helpers.staticString("distance")));
            ticket.setRoute(route);
        }
        else if (name.equals("travel_mode"))
        {
            int mode = TravelModeImpl.nameToMode(value.getString(Helpers.staticString("type")));
            ticket.setTravelMode(new TravelModeImpl(mode, value.get(Helpers.staticString("settings"))));
        }
        else if (name.equals("completed"))
        {
            if (value.getBool())
            {
                ticket.setCompleted();
            }
        }
    }
}
