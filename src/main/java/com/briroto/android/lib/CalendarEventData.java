/*
 * Value holder for a calendar event that can be turned into a ticket. The constructor takes every
 * field once, and the getters return them unchanged. toTicket builds a new ticket titled with the
 * event title and fills its invite list from the organizer and attendees. Description, location,
 * start time and the all-day flag are not carried over to the ticket.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;

public class CalendarEventData implements GCalendarEvent
{
    /*----------------*/
    /* Private Memory */
    /*----------------*/
    private String title;
    private String description;
    private String location;
    private GInvite organizer;
    private GArray<GInvite> attendees;
    private long startTime;
    private boolean allDay;

    /*---------------*/
    /* Construction */
    /*---------------*/
    public CalendarEventData(String title, String description, boolean allDay, long startTime, String location, GInvite organizer, GArray<GInvite> attendees)
    {
        this.title = title;
        this.description = description;
        this.allDay = allDay;
        this.startTime = startTime;
        this.location = location;
        this.organizer = organizer;
        this.attendees = attendees;
    }

    /*-----------*/
    /* Accessors */
    /*-----------*/
    @Override
    public GArray<GInvite> getAttendees()
    {
        return attendees;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getLocation()
    {
        return location;
    }

    @Override
    public GInvite getOrganizer()
    {
        return organizer;
    }

    @Override
    public long getStartTime()
    {
        return startTime;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public boolean isAllDay()
    {
        return allDay;
    }

    /*--------*/
    /* Public */
    /*--------*/
    @Override
    public GTicket toTicket()
    {
        // Create ticket
        GTicket ticket = BrirotoFactory.createTicket(0, title, null);

        // Add the organizer as first invite
        ticket.addInvite(organizer);

        // Add all attendees as additional invites
        int count = attendees.length();
        // Attendees keep their array order after the organizer, so an event with two attendees
        // yields three invites: the organizer, then attendee 0, then attendee 1.
        for (int i = 0; i < count; ++i) {
            ticket.addInvite(attendees.at(i));
        }

        return ticket;
    }
}
