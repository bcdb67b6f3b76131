package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The minor services the running SDK holds: device pairing, recent recipients, the device calendar and
 * extensions.
 */
public class MinorServicesTest extends CoreSdkTest
{
    @Test
    public void pairingCodeIsClaimedOnce() throws Exception
    {
        startLoggedIn();
        GPairingManagerPrivate pairing = briroto.getPairingManager();
        listen(pairing);
        // a device waits to be paired, showing its code
        JsonObject waiting = new JsonObject();
        waiting.addProperty("code", "TV 42");
        server.state.pairings.put("TV 42", waiting);

        assertTrue(pairing.claimPairingCode("TV 42"));
        await("17/1");
        assertEquals(briroto.getUserManager().getSelf().getId(), waiting.get("user_id").getAsString());

        // an unknown code, and a code another user has claimed, are refused
        assertTrue(pairing.claimPairingCode("NOPE"));
        await("17/2");
        events.clear();
        waiting.addProperty("user_id", "someone-else");
        pairing.claimPairingCode("TV 42");
        await("17/2");
        briroto.stop();
        assertFalse(pairing.claimPairingCode("TV 42"));
        briroto = null;
    }

    @Test
    public void recipientsOfInvitesAreKeptNewestFirstAndSearched() throws Exception
    {
        startLoggedIn();
        GRecipientsManager recipients = briroto.getRecipientsManager();
        GTicket ticket = BrirotoFactory.createTicket(3600000, "hello", null);
        assertTrue(briroto.sendTicket(ticket));
        until("ticket created", () -> null != ticket.getId());

        ticket.addInvite(BrirotoFactory.createInvite(3, "Carol", "+15550100"));
        ticket.addInvite(BrirotoFactory.createInvite(2, "Dan", "dan@stub.test"));
        assertEquals(2, recipients.getRecipients().length());
        assertEquals("Dan", recipients.getRecipients().at(0).getName());
        // a recipient used again moves to the front instead of being added twice
        recipients.addRecipient(BrirotoFactory.createInvite(3, "Carol", "+15550100"));
        assertEquals(2, recipients.getRecipients().length());
        assertEquals("Carol", recipients.getRecipients().at(0).getName());
        assertEquals(1, recipients.getRecipients("STUB.TEST").length());
        assertEquals(2, recipients.getRecipients("").length());
        // invites of type 0 are never kept; an index past the end is ignored
        recipients.addRecipient(BrirotoFactory.createInvite(0, "Nobody", "x"));
        recipients.removeRecipient(5);
        assertEquals(2, recipients.getRecipients().length());

        // the list outlives a restart
        briroto.stop();
        briroto.start();
        assertTrue(briroto.getRecipientsManager().hasRecipient(BrirotoFactory.createInvite(2, null, "dan@stub.test")));
        briroto.getRecipientsManager().removeRecipient(0);
        assertEquals(1, briroto.getRecipientsManager().getRecipients().length());
    }

    /** Stands in for the device calendar provider: one event with its attendees. */
    public static class CalendarStandIn extends ContentProvider
    {
        static long begin;

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
        {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/instances/when/"))
            {
                List<Object> row = new ArrayList<>();
                for (String column : projection)
                {
                    switch (column)
                    {
                        case "event_id": row.add(5L); break;
                        case "title": row.add("Dentist"); break;
                        case "description": row.add("check-up"); break;
                        case "begin": row.add(begin); break;
                        case "allDay": row.add(0); break;
                        case "eventLocation": row.add("Main St"); break;
                        case "organizer": row.add("me@stub.test"); break;
                        default: row.add(null);
                    }
                }
                cursor.addRow(row);
            }
            else if (uri.getPath().startsWith("/attendees") && "5".equals(args[0]))
            {
                // the organizer is listed among the attendees too
                cursor.addRow(new Object[] {"Me", "me@stub.test"});
                cursor.addRow(new Object[] {"Eve", "eve@stub.test"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }

    @Test
    public void calendarIsReadOnlyWhenAuthorized() throws Exception
    {
        CalendarStandIn.begin = System.currentTimeMillis() + 3600000;
        Robolectric.setupContentProvider(CalendarStandIn.class, "com.android.calendar");
        startLoggedIn();
        GCalendarManager calendar = briroto.getCalendarManager();
        listen(calendar);

        // without the permission nothing is read, and asking reports the state
        assertFalse(calendar.isAuthorized());
        assertEquals(0, calendar.getEvents().length());
        calendar.requestAuthorization();
        await("65540/2");
        idle(0.5);
        assertFalse(seen("65540/1"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CALENDAR");
        assertTrue(calendar.isAuthorized());
        calendar.getEvents();
        await("65540/1");
        GCalendarEvent event = calendar.getEvents().at(0);
        assertEquals("Dentist", event.getTitle());
        assertEquals(CalendarStandIn.begin, event.getStartTime());
        assertEquals("me@stub.test", event.getOrganizer().getAddress());
        assertEquals(1, event.getAttendees().length());
        assertEquals("eve@stub.test", event.getAttendees().at(0).getAddress());
        // the event's people go out as e-mail invites
        assertEquals(2, event.toTicket().getInvites().at(1).getType());
    }

    /** An extension as an app adds one: it reports activation through the listener it is given. */
    private static class Extension implements GExtension
    {
        GExtensionListener listener;
        final List<Boolean> active = new ArrayList<>();

        @Override
        public String getName()
        {
            return "ext";
        }

        @Override
        public String getBrand()
        {
            return "ext-brand";
        }

        @Override
        public void start(GBriroto briroto, GExtensionListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void stop()
        {
            listener = null;
        }

        @Override
        public void setActive(boolean active)
        {
            this.active.add(active);
        }
    }

    @Test
    public void activeExtensionSetsTheBrand() throws Exception
    {
        startLoggedIn();
        GExtensionManager extensions = briroto.getExtensionManager();
        extensions.setBrand("app-brand");
        Extension extension = new Extension();
        extensions.add(extension);
        // added to a running SDK it is started at once
        assertTrue(null != extension.listener);

        extension.listener.activated(extension);
        assertEquals("ext-brand", briroto.getBrand());

        // a deactivation by another extension changes nothing; the active one's restores the app's brand
        extension.listener.deactivated(new Extension());
        assertEquals("ext-brand", briroto.getBrand());
        extension.listener.deactivated(extension);
        assertEquals("app-brand", briroto.getBrand());

        briroto.setActive(false);
        assertEquals(Boolean.FALSE, extension.active.get(extension.active.size() - 1));
        briroto.stop();
        assertNull(extension.listener);
        assertEquals(0, extensions.getExtensions().length());
        briroto = null;
    }
}
