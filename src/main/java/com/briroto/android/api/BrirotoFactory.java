package com.briroto.android.api;

import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.LibFactory;

/**
 * Creates the SDK objects that applications build themselves: tickets, invites, places, triggers
 * and reports.
 */
public class BrirotoFactory
{
    /**
     * Creates an unsent ticket.
     *
     * @param duration    Duration in milliseconds.
     * @param message     Message shown with the ticket, or null.
     * @param destination Destination, or null.
     */
    public static GTicket createTicket(long duration, String message, GPlace destination)
    {
        return LibFactory.createTicket(duration, message, destination);
    }

    /**
     * Creates an invite of the given type for a recipient.
     *
     * @param type    Invite type (see BrirotoTools.inviteTypeEnumToString; 9 is public).
     * @param name    Recipient name, or null.
     * @param address Recipient address (email, phone number, group name), or null.
     */
    public static GInvite createInvite(int type, String name, String address)
    {
        return LibFactory.createInvite(type, null, name, address);
    }

    /**
     * Creates an invite with a subtype.
     */
    public static GInvite createInvite(int type, String subtype, String name, String address)
    {
        return LibFactory.createInvite(type, subtype, name, address);
    }

    /**
     * Creates an invite that anyone with its link can view.
     */
    public static GInvite createPublicInvite(String name)
    {
        return LibFactory.createInvite(9, null, name, null);
    }

    public static GPlace createPlace(double latitude, double longitude, String name)
    {
        return LibFactory.createPlace(latitude, longitude, name);
    }

    /**
     * Creates a trigger that fires when the device enters (transition 1) or leaves (2) a circle.
     */
    public static GGeoTrigger createGeoTrigger(String name, boolean autoSend, GTicket ticket, GLatLng center, long radius, int transition)
    {
        return LibFactory.createGeoTrigger(name, autoSend, ticket, center, radius, transition);
    }

    /**
     * Creates a trigger that fires when the ETA of etaTicket crosses the threshold (milliseconds).
     */
    public static GEtaTrigger createEtaTrigger(String name, boolean autoSend, GTicket ticket, long threshold, int transition, GTicket etaTicket)
    {
        return LibFactory.createEtaTrigger(name, autoSend, ticket, threshold, transition, etaTicket);
    }

    /**
     * Creates a trigger that fires at the given time (milliseconds since the epoch).
     */
    public static GChronoTrigger createChronoTrigger(String name, boolean autoSend, GTicket ticket, long time)
    {
        return LibFactory.createChronoTrigger(name, autoSend, ticket, time);
    }

    /**
     * Creates a trigger that fires when the device leaves the place.
     */
    public static GDepartureTrigger createDepartureTrigger(String name, boolean autoSend, GTicket ticket, GPlace place, GPrimitive config)
    {
        return LibFactory.createDepartureTrigger(name, autoSend, ticket, place, config);
    }

    public static GHealthReport createHealthReport(String name, GPrimitive value)
    {
        return LibFactory.createHealthReport(name, value);
    }

    public static GPickupArrivalDataBuilder createPickupArrivalDataBuilder()
    {
        return LibFactory.createPickupArrivalDataBuilder();
    }
}
