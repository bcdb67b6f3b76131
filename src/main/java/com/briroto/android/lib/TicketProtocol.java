/*
 * Turns ticket and invite operations into server requests. Each public operation builds a request
 * object and queues it through the cached GServerPost with invokeEndpoint. Property changes share
 * one shape built by prepareProperty(), a primitive holding time "t", "pid", name "n" and value
 * "v", and an empty value clears that property. start() must run first, because it caches the
 * server post, corrected time and Briroto instance that every method uses. stop() drops these
 * references.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

class TicketProtocol implements GTicketProtocol
{
    private GBrirotoPrivate _briroto;
    private GServerPost _serverPost;
    private GCorrectedTime _correctedTime;
    private long _lastInviteRefreshTime;

    public TicketProtocol()
    {
    }

    /**
     * A null travel mode or a mode of 0 yields an empty primitive, the same value used elsewhere
     * to clear a property. Otherwise the result holds the mode name and, when present, its
     * settings.
     */
    private GPrimitive buildTravelModePrimitive(GTravelMode travelMode)
    {
        GPrimitive value;
        if (travelMode == null)
        {
            value = new Primitive();
        }
        else
        {
            int mode = travelMode.getMode();
            if (mode != 0)
            {
                value = new Primitive(2);
                value.put(Helpers.staticString("type"), TravelModeImpl.modeToName(mode));
                GPrimitive travelModeSettings = travelMode.getSettings();
                if (travelModeSettings != null)
                {
                    value.put(Helpers.staticString("settings"), travelModeSettings);
                }
            }
            else
            {
                value = new Primitive();
            }
        }
        return value;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        _serverPost = briroto.getServerPost();
        _correctedTime = briroto.getCorrectedTime();
        // Restarting resets the invite refresh time to 0, whatever was stored through
        // setLastInviteRefreshTime().
        _lastInviteRefreshTime = 0;
    }


    @Override
    public void stop()
    {
        _briroto = null;
        _serverPost = null;
        _correctedTime = null;
    }


    @Override
    public void setLastInviteRefreshTime(long time)
    {
        _lastInviteRefreshTime = time;
    }


    @Override
    public long getLastInviteRefreshTime()
    {
        return _lastInviteRefreshTime;
    }


    @Override
    public void addInvite(GTicketPrivate ticket, GInvitePrivate invite)
    {
        // An invite of type 0 is not sent to the server. It is given state 8 and reported to the
        // ticket's listener instead.
        if (invite.getType() == 0)
        {
            invite.setState(8);
            ticket.eventsOccurred(_briroto, 4, 65536, ticket);
            return;
        }

        // Names longer than the configured maximum are cut down: with a maximum of 20, a
        // 25-character name keeps its first 20 characters.
        int maxLength = _briroto.getConfig().getMaximumNicknameLength();
        String name = invite.getName();
        if (name != null && name.length() > maxLength)
        {
            invite.setName(Helpers.substrlen(name, 0, maxLength));
        }
        // The invite is registered with the recipients manager before its request is queued.
        _briroto.getRecipientsManager().addRecipient(invite);
        _serverPost.invokeEndpoint(new InviteRequest(ticket, invite, _briroto), true);
    }


    @Override
    public void appendCompleted(GTicketPrivate ticket)
    {
        Debug.log(1, "[TicketProtocol.appendCompleted] Completing: " + Helpers.safeStr(ticket.getId()));

        GPrimitive completedPrim = new Primitive(1);
        // The completion property is stamped with the ticket's expire time, not the current time.
        GPrimitive elem = prepareProperty(ticket.getExpireTime(), 0, Helpers.staticString("completed"), new Primitive(true));
        completedPrim.put(elem);

        _serverPost.invokeEndpoint(new TicketCompletionRequest(_briroto, ticket, completedPrim), true);
    }


    @Override
    public void appendData(GTicketPrivate ticket, long pid, String name, GPrimitive val)
    {
        long now = _briroto.getCorrectedTime().getTime();

        GPrimitive props = new Primitive(1);
        GPrimitive elem = prepareProperty(now, pid, name, val);
        props.put(elem);

        _serverPost.invokeEndpoint(new TicketAppendEndpoint(_briroto, ticket.getId(), props), true);
    }


    @Override
    public void clearTicket(GTicket cticket, boolean message, boolean destination)
    {
        long now = _correctedTime.getTime();
        GPrimitive props = new Primitive(1);

        // Each flag adds a clearing property, an empty value, for that field.
        if (message)
        {
            props.put(prepareProperty(now, 0, Helpers.staticString("message"), new Primitive()));
        }

        if (destination)
        {
            props.put(prepareProperty(now, 0, Helpers.staticString("destination"), new Primitive()));
        }

        // With both flags false, no request is sent.
        if (props.size() > 0)
        {
            _serverPost.invokeEndpoint(new TicketAppendEndpoint(_briroto, cticket.getId(), props), true);
        }
    }


    @Override
    public void deleteInvite(GTicketPrivate ticket, GInvitePrivate invite)
    {
        _serverPost.invokeEndpoint(new InviteDeleteJob(_briroto, ticket, invite), true);
    }


    @Override
    public void deleteTicket(GTicket cticket)
    {
        _serverPost.invokeEndpoint(new TicketDeleteRequest(_briroto, cticket), true);
    }


    @Override
    public void expireTicket(GTicketPrivate ticket)
    {
        _serverPost.invokeEndpoint(new TicketExpireRequest(_briroto, ticket), true);
    }


    @Override
    public void handoffTicket(GTicketPrivate ticket)
    {
        // The ticket's provider id and provider data are passed along to the ownership request.
        _serverPost.invokeEndpoint(new SetOwnershipRequest(_briroto, ticket, ticket.getProviderId(), ticket.getProviderData()), true);
    }


    @Override
    public void ownTicket(GTicketPrivate ticket)
    {
        _serverPost.invokeEndpoint(new TicketOwnershipRequest(_briroto, ticket), true);
    }


    @Override
    public GPrimitive prepareEtaProperty(long ts, long etaTs, long eta)
    {
        GPrimitive etaValue = new Primitive(2);
        etaValue.put(Helpers.staticString("eta"), eta);
        etaValue.put(Helpers.staticString("eta_ts"), etaTs);
        return prepareProperty(ts, 0, Helpers.staticString("eta"), etaValue);
    }


    @Override
    public GPrimitive prepareMessageProperty(long ts, String message)
    {
        // Besides building the property, this records the message in the messages manager, and
        // preparePlaceProperty() likewise adds the place to the places manager.
        _briroto.getMessagesManager().addMessage(message);
        return prepareProperty(ts, 0, Helpers.staticString("message"), new Primitive(message));
    }


    @Override
    public GPrimitive preparePlaceProperty(long ts, GPlace place)
    {
        _briroto.getPlacesManager().addPlace(place);
        GPrimitive placeValue = new Primitive(2);
        placeValue.put(Helpers.staticString("lat"), place.getLatitude());
        placeValue.put(Helpers.staticString("lng"), place.getLongitude());
        String name = place.getName();
        // An empty or null place name is left out, so only the coordinates are sent.
        if (!Helpers.isEmpty(name))
        {
            placeValue.put(Helpers.staticString("name"), name);
        }
        return prepareProperty(ts, 0, Helpers.staticString("destination"), placeValue);
    }


    @Override
    public GPrimitive prepareProperty(long ts, long pid, String name, GPrimitive val)
    {
        GPrimitive prop = new Primitive(2);
        prop.put(Helpers.staticString("t"), ts);
        prop.put(Helpers.staticString("pid"), pid);
        prop.put(Helpers.staticString("n"), name);
        prop.put(Helpers.staticString("v"), val);
        return prop;
    }


    @Override
    public GPrimitive prepareRouteProperty(long ts, GTrack track)
    {
        GPrimitive routeValue = new Primitive(2);
        String points = TrackDecoder.encodeTrack(track);
        routeValue.put(Helpers.staticString("points"), points);

        // The track must be a GTrackPrivate for this cast to succeed. A source or distance of 0 is
        // omitted from the route value.
        GTrackPrivate trackPrivate = (GTrackPrivate)track;
        int src = trackPrivate.getSource();
        if (src != 0)
        {
            routeValue.put(Helpers.staticString("src"), new Primitive((long) src));
        }

        int distance = trackPrivate.getDistance();
        if (distance != 0)
        {
            routeValue.put(Helpers.staticString("distance"), new Primitive((long) distance));
        }

        return prepareProperty(ts, 0, Helpers.staticString("route"), routeValue);
    }


    @Override
    public GPrimitive prepareTravelModeProperty(long ts, GTravelMode travelMode)
    {
        GPrimitive property = buildTravelModePrimitive(travelMode);
        return prepareProperty(ts, 0, Helpers.staticString("travel_mode"), property);
    }


    @Override
    public void refreshInvites()
    {
        // The plain call is the same as a refresh with force set to false.
        refreshInvites(false);
    }


    @Override
    public void refreshInvites(boolean force)
    {
        _serverPost.invokeEndpoint(new InvitesRefreshRequest(_briroto, force), true);
    }


    @Override
    public void refreshTicket(GTicketPrivate ticket, boolean force)
    {
        _serverPost.invokeEndpoint(new TicketRefreshRequest(_briroto, ticket, force), true);
    }


    @Override
    public void setVisibility(GTicketPrivate ticket, GPrimitive resource)
    {
        _serverPost.invokeEndpoint(new VisibilityJob(_briroto, ticket, resource), true);
    }


    @Override
    public void updateInvite(GInvite invite)
    {
        _serverPost.invokeEndpoint(new InviteUpdateRequest(_briroto, invite), true);
    }


    @Override
    public void updateTicket(GTicket cticket, String message, GPlace place)
    {
        GPrimitive props = new Primitive(1);
        long now = _briroto.getCorrectedTime().getTime();

        // Each part is included only when given. With an empty message and a null place, nothing
        // is sent.
        if (!Helpers.isEmpty(message))
        {
            props.put(prepareMessageProperty(now, message));
        }

        if (place != null)
        {
            props.put(preparePlaceProperty(now, place));
        }

        if (props.size() > 0)
        {
            _serverPost.invokeEndpoint(new TicketAppendEndpoint(_briroto, cticket.getId(), props), true);
        }
    }


    @Override
    public void updateTravelMode(GTicketPrivate ticket, GTravelMode travelMode)
    {
        // Goes through appendData(), so the property is stamped with the current corrected time
        // and a pid of 0.
        GPrimitive property = buildTravelModePrimitive(travelMode);
        appendData(ticket, 0, Helpers.staticString("travel_mode"), property);
    }


    @Override
    public void updateTicket(GTicketPrivate ticket)
    {
        _serverPost.invokeEndpoint(new TicketFullUpdateRequest(_briroto, ticket), true);
    }


    @Override
    public void updateTicketEta(GTicket provider, int etaType, long etaTs, long eta, int routeType, GTrack routeTrack)
    {
        // For both ETA and route, a type of 0 adds a clearing property. A positive type adds a
        // value only when there is one to send, meaning eta > 0 or a non-null track. Any other
        // combination leaves that field out. basePaths maps each included field name to its
        // property.
        long now = _correctedTime.getTime();

        // stays true while the request only clears properties
        boolean clearOnly = true;

        GPrimitive reqData = new Primitive(1);

        GHashtable<String, GPrimitive> basePaths = new GHashtable<String, GPrimitive>();

        if (etaType == 0)
        {
            GPrimitive etaPrim = prepareProperty(now, 0, Helpers.staticString("eta"), new Primitive());
            reqData.put(etaPrim);

            basePaths.put(Helpers.staticString("eta"), etaPrim);
        }
        else if (etaType > 0 && eta > 0)
        {
            GPrimitive etaPrim = prepareEtaProperty(now, etaTs, eta);
            reqData.put(etaPrim);

            basePaths.put(Helpers.staticString("eta"), etaPrim);

            clearOnly = false;
        }

        if (routeType == 0)
        {
            GPrimitive routePrim = prepareProperty(now, 0, Helpers.staticString("route"), new Primitive());
            reqData.put(routePrim);

            basePaths.put(Helpers.staticString("route"), routePrim);
        }
        else if (routeType > 0 && routeTrack != null)
        {
            GPrimitive routePrim = prepareRouteProperty(now, routeTrack);
            reqData.put(routePrim);

            basePaths.put(Helpers.staticString("route"), routePrim);

            clearOnly = false;
        }

        // This call passes false where the other requests pass true, and adds the clearOnly flag.
        // For example, etaType 0 with routeType 0 sends two clearing properties with clearOnly
        // still true.
        if (reqData.size() > 0)
        {
            _serverPost.invokeEndpoint(new TicketAppendEndpoint(_briroto, provider.getId(), reqData, basePaths), false, clearOnly);
        }
    }
};
