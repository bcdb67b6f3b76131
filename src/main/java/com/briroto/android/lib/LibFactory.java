/*
 * Static methods that each build one new library object, or hand the call on to the hal layer or
 * to UriHelper, and return it under its interface type. Package-private implementation classes
 * stay hidden, and outside callers depend only on the interfaces. No method keeps state between
 * calls. Most arguments go straight to a constructor. createTicket sets the duration, message and
 * destination through setters after construction. createNotificationCenter wraps the Android
 * context first.
 */
package com.briroto.android.lib;

import android.content.Context;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GDepartureTrigger;
import com.briroto.android.api.GEtaTrigger;
import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GHealthReport;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPickupArrivalDataBuilder;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.HalFactory;

/**
 * Creates the library's objects for callers outside the package (the public factory, the
 * EnRoute layer, hal and ws).
 */
public class LibFactory
{
    //-----Central object---------------------------------------------------------------------------

    /**
     * Creates the central object for one server and API key. A null prefix takes the one derived
     * from the server, the same one Config.load uses.
     */
    public static GBriroto createBriroto(GContextHolder contextHolder, String url, String apiKey, String prefix)
    {
        // Arguments are passed on unchanged, including a null prefix, which the implementation
        // resolves.
        return new BrirotoImpl(contextHolder, url, apiKey, prefix);
    }

    public static GConfigPrivate createConfig()
    {
        return new Config();
    }

    public static GHandler createHandler()
    {
        // The handler comes from the hal layer, so its platform behaviour is decided there and not
        // in this package.
        return HalFactory.createHandler();
    }

    public static GJobQueue createJobQueue(GHandler handler)
    {
        // The caller chooses the handler the queue runs on, for example one made by createHandler.
        return new BackgroundJobQueue(handler);
    }

    /**
     * A notification center that is not attached to a running instance: pushes that arrive then
     * are parsed, their sync work is kept for the next start.
     */
    public static GNotificationCenter createNotificationCenter(Context context, String prefsAppId)
    {
        // The raw Android context is wrapped in a hal context holder, because the implementation
        // takes a holder and not a Context.
        return new NotificationCenterImpl(HalFactory.createContextHolder(context), prefsAppId);
    }

    public static GUri createUri(String url)
    {
        // Parsing is left to UriHelper, so whatever it returns for a malformed url is returned
        // here unchanged.
        return UriHelper.parse(url);
    }

    //-----Models-----------------------------------------------------------------------------------

    public static GUserPrivate createUser()
    {
        return new UserImpl();
    }

    public static GChatMessagePrivate createChatMessage()
    {
        return new ChatMessageImpl();
    }

    public static GCardPrivate createCard()
    {
        return new CardImpl();
    }

    public static GCardTicketPrivate createCardTicket()
    {
        return new CardTicketImpl();
    }

    public static GCardMemberPrivate createCardMember()
    {
        return new CardMemberImpl();
    }

    public static GCardInvitePrivate createCardInvite()
    {
        return new CardInviteImpl();
    }

    public static GCardMemberTicketPrivate createCardMemberTicket()
    {
        return new CardMemberTicketImpl();
    }

    /**
     * An unsent ticket of our own. A duration of 0 leaves it to be set before sending.
     */
    public static GTicket createTicket(long duration, String message, GPlace destination)
    {
        // Duration, message and destination are applied through setters after construction rather
        // than passed to the constructor, and the object is returned as a plain GTicket.
        TicketImpl ticket = new TicketImpl(false);
        ticket.setDuration(duration);
        ticket.setMessage(message);
        ticket.setDestination(destination);
        return ticket;
    }

    public static GInvite createInvite(int type, String subtype, String name, String address)
    {
        return new InviteImpl(type, subtype, name, address);
    }

    public static GPlace createPlace(double latitude, double longitude, String name)
    {
        return new PlaceImpl(latitude, longitude, name);
    }

    public static GHealthReport createHealthReport(String name, GPrimitive value)
    {
        return new HealthReport(name, value);
    }

    public static GPickupArrivalDataBuilder createPickupArrivalDataBuilder()
    {
        // Each call wraps a freshly created data object, so two builders never share the data they
        // fill.
        return new PickupArrivalDataBuilder(new PickupArrivalDataImpl());
    }

    //-----Triggers---------------------------------------------------------------------------------

    public static GGeoTrigger createGeoTrigger(String name, boolean autoSend, GTicket ticket, GLatLng location, long radius, int transition)
    {
        // Every trigger factory passes name, autoSend and ticket straight through, and each
        // returns a new trigger object.
        return new GeoTrigger(name, autoSend, ticket, location, radius, transition);
    }

    public static GEtaTrigger createEtaTrigger(String name, boolean autoSend, GTicket ticket, long threshold, int transition, GTicket etaTicket)
    {
        return new EtaTrigger(name, autoSend, ticket, threshold, transition, etaTicket);
    }

    public static GChronoTrigger createChronoTrigger(String name, boolean autoSend, GTicket ticket, long time)
    {
        // A chrono trigger is backed by TimedTrigger. Its time argument is passed on without any
        // check.
        return new TimedTrigger(name, autoSend, ticket, time);
    }

    public static GDepartureTrigger createDepartureTrigger(String name, boolean autoSend, GTicket ticket, GPlace location, GPrimitive config)
    {
        // The location is passed as a GPlace, while createGeoTrigger takes a GLatLng.
        return new DepartureTrigger(name, autoSend, ticket, location, config);
    }
}
