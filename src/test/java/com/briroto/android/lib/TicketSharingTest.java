/*
 * Covers both sides of location sharing. A sent ticket's invite, message, data, end time,
 * visibility and expiry changes are mirrored into the stub server's record. Another user's ticket,
 * decoded from an invite code, follows changes made on the server. Requests go out through
 * RequestHelper and are answered through SendTicketHelper. The ownership and conversation helpers
 * are tested last. Server records are built under the server lock, while anonymous listeners copy
 * client events into arrays that waitFor polls.
 */
package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.toolbox.AutoOwnershipHelper;
import com.briroto.android.toolbox.ConversationHelper;
import com.briroto.android.toolbox.RequestHelper;
import com.briroto.android.toolbox.SendTicketHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

import stubs.State;

/**
 * Location-sharing tickets and invites, sent, viewed and requested through the SDK's
 * central object and the toolbox helpers.
 */
public class TicketSharingTest extends SdkSession
{
    /** A ticket of someone else on the server, with one invite for us; returns the invite code. */
    private String sharedByCarol(JsonObject carol, JsonObject[] ticket)
    {
        // Builds a one-hour ticket owned by the given user, with no destination and one recipient
        // addressed by phone. The ticket goes back through the one-element array, and the code the
        // server assigned to that invite is returned.
        synchronized (server.state)
        {
            JsonObject invite = new JsonObject();
            invite.addProperty("address", "+15550111");
            JsonArray recipients = new JsonArray();
            recipients.add(invite);
            ticket[0] = server.state.createTicket(carol, 3600000, "Carol", null, recipients);
            return ticket[0].getAsJsonArray("invites").get(0).getAsJsonObject().get("code").getAsString();
        }
    }

    /** The ticket (0x100000) or request (0x200000) the next decode hands over. */
    private GUserTicket[] received(int code)
    {
        // The listener stays on the central object for the rest of the test, and a later matching
        // event overwrites the earlier one. It must be added before the decode it should catch.
        GUserTicket[] got = new GUserTicket[1];
        briroto.addListener(new GEventListener()
        {
            @Override
            public void eventsOccurred(GBriroto source, int type, int events, Object extra)
            {
                // Only type 1 events whose bits include the given code are kept.
                if ((1 == type) && (0 != (events & code)))
                {
                    got[0] = (GUserTicket)extra;
                }
            }
        });
        return got;
    }

    @Test
    public void sentTicketCarriesItsChangesToTheServer() throws Exception
    {
        start("alice", "alice-pass", false);
        // A one-hour ticket with a message and a destination, plus an invite of type 3 carrying a
        // name and a phone number.
        GTicket ticket = BrirotoFactory.createTicket(3600000, "hello", BrirotoFactory.createPlace(47.6205, -122.3493, "Seattle Center"));
        ticket.addInvite(BrirotoFactory.createInvite(3, "Carol", "+15550199"));
        assertTrue(briroto.sendTicket(ticket));
        // a ticket goes out once
        assertFalse(briroto.sendTicket(ticket));
        // The check needs both the client-side id and the server record, because the id can appear
        // before the test's view of the server map does.
        waitFor("ticket created", 10, () -> (null != ticket.getId()) && server.state.tickets.containsKey(ticket.getId()));
        // Later checks read this same object, so they rely on the server updating the record in
        // place.
        JsonObject onServer = server.state.tickets.get(ticket.getId());
        // The first invite's state must reach 4, which the client learns only from the server.
        waitFor("invite sent by the server", 10, () -> 4 == ticket.getInvites().at(0).getState());

        ticket.addInvite(BrirotoFactory.createInvite(2, "Dan", "dan@stub.test"));
        // Adding to an already sent ticket has to reach the server, and the new invite must get a
        // code back.
        waitFor("second invite", 10, () -> (2 == onServer.getAsJsonArray("invites").size()) && (null != ticket.getInvites().at(1).getCode()));
        assertTrue(ticket.deleteInvite(ticket.getInvites().at(0)));
        waitFor("first invite deleted", 10, () -> (1 == onServer.getAsJsonArray("invites").size()) && (1 == ticket.getInvites().length()));
        // The one invite left on the server carries the second invite's address, so the delete
        // removed the right one.
        assertEquals("dan@stub.test", State.str(onServer.getAsJsonArray("invites").get(0).getAsJsonObject(), "address"));

        // Sets a new message; the test passes -1 and null for the other arguments.
        assertTrue(ticket.modify(-1, "running late", null));
        assertTrue(ticket.appendData(77, "note", CoreFactory.createPrimitive("gate 4")));
        waitFor("message and data", 10, () -> onServer.toString().contains("running late") && onServer.toString().contains("gate 4"));

        // extending asks for the time added to what remains, and the confirmed end comes back
        long end = onServer.get("end_time").getAsLong();
        assertTrue(ticket.extend(3600000));
        // The server end must be at least the old end plus 3590000 ms, one hour less ten seconds.
        // That slack allows for the remaining time shrinking between reading the end time and
        // making the request.
        waitFor("extended on the server", 10, () -> onServer.get("end_time").getAsLong() >= end + 3590000);
        // The client's expiry must then equal the server's end exactly, so the confirmed value
        // replaces any local estimate.
        waitFor("end confirmed", 10, () -> ticket.getExpireTime() == onServer.get("end_time").getAsLong());

        // Only the presence of a visibility key on the server is checked, not its value.
        assertTrue(ticket.setVisibility("none", null));
        waitFor("visibility", 10, () -> onServer.toString().contains("\"visibility\""));
        assertTrue(ticket.expire());
        // Both sides must agree: the server state is expired and the client ticket is no longer
        // active.
        waitFor("expired", 10, () -> "expired".equals(State.str(onServer, "state")) && !ticket.isActive());
    }

    @Test
    public void viewedTicketFollowsItsSharer() throws Exception
    {
        start("alice", "alice-pass", true);
        JsonObject carol;
        synchronized (server.state)
        {
            carol = server.state.newUser("Carol");
        }
        JsonObject[] shared = new JsonObject[1];
        String code = sharedByCarol(carol, shared);

        // a code that names nothing is reported as invalid on the decode's sink
        int[] outcome = new int[1];
        // The listener is attached after decodeInvite returns, so the test expects the outcome to
        // arrive later. Any event other than type 2 sets -1, which keeps the wait going.
        GEventSink bad = briroto.decodeInvite("nosuchcode", 1);
        bad.addListener(new GEventListener()
        {
            @Override
            public void eventsOccurred(GBriroto source, int type, int events, Object extra)
            {
                outcome[0] = (2 == type) ? events : -1;
            }
        });
        waitFor("invalid code", 10, () -> 2 == outcome[0]);

        // the code may come as a link
        GUserTicket[] got = received(0x100000);
        briroto.decodeInvite("https://" + server.host() + "/" + code, 1);
        waitFor("ticket received", 10, () -> null != got[0]);
        GUserTicket userTicket = got[0];
        assertEquals("Carol", userTicket.getUser().getNickname());
        // A decoded ticket of another user is watched and not owned.
        assertTrue(userTicket.getTicket().isWatching());
        assertFalse(userTicket.getTicket().own());

        briroto.viewTicket(userTicket);
        // After viewTicket, the user manager finds the very same ticket instance by its invite
        // code.
        assertSame(userTicket.getTicket(), briroto.getUserManager().findTicketByInviteCode(code));

        // what the sharer sends reaches the viewer's copy
        synchronized (server.state)
        {
            // A position is appended to the server's $locations list and the message is set
            // through the server's own setProperty, both under its lock. The client has to pick
            // these up by itself.
            JsonObject position = new JsonObject();
            position.addProperty("t", State.now());
            position.addProperty("lat", 47.61);
            position.addProperty("lng", -122.33);
            shared[0].getAsJsonArray("$locations").add(position);
            server.state.setProperty(shared[0], 0, "message", new JsonPrimitive("on my way"));
        }
        // This wait allows 15 seconds because the position and the message must both arrive.
        waitFor("position and message", 15, () -> (1 == userTicket.getTicket().getTrack().getLocations().length()) && "on my way".equals(userTicket.getTicket().getMessage()));

        // decoding the same code again hands over the ticket already held
        got[0] = null;
        briroto.decodeInvite(code, 1);
        waitFor("ticket received again", 10, () -> null != got[0]);
        // A second decode of the same code must hand over the existing ticket and user instances,
        // not new copies.
        assertSame(userTicket.getTicket(), got[0].getTicket());
        assertSame(userTicket.getUser(), got[0].getUser());
    }

    @Test
    public void requestsAreSentAndAnswered() throws Exception
    {
        // Location permissions are granted through Robolectric's application shadow because the
        // answer below is sent with a fresh position.
        org.robolectric.Shadows.shadowOf(host.activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        start("alice", "alice-pass", true);
        // ready holds the link and the context passed to sendRequest; incoming holds the user,
        // ticket and invite of a received request.
        String[] ready = new String[2];
        Object[] incoming = new Object[3];
        RequestHelper helper = new RequestHelper();
        helper.initialize(briroto, new RequestHelper.GRequestListener()
        {
            @Override
            public void requestIsReadyToBeSent(String url, Object context)
            {
                ready[0] = url;
                ready[1] = (String)context;
            }

            @Override
            public void requestIsReceived(GUser user, GTicket ticket, GInvite invite)
            {
                incoming[0] = user;
                incoming[1] = ticket;
                incoming[2] = invite;
            }
        });

        // our request: its link comes back with what the app tied to it
        helper.sendRequest("+15550123", 1800000, "conversation-7");
        waitFor("request ready", 10, () -> null != ready[0]);
        // The link is used as the failure message, so a wrong host shows in the test output.
        assertTrue(ready[0], ready[0].startsWith("https://" + server.host() + "/"));
        assertEquals("conversation-7", ready[1]);

        // someone's request: we get a fresh ticket of ours to answer it with
        String code;
        synchronized (server.state)
        {
            JsonObject carol = server.state.newUser("Carol");
            JsonObject request = server.state.createTicket(carol, 3600000, "Carol", null, null);
            request.addProperty("$request", true);
            JsonObject body = new JsonObject();
            body.addProperty("type", "link");
            body.addProperty("send", "client");
            code = server.state.addInvite(request, body).get("code").getAsString();
        }
        briroto.decodeInvite(code, 1);
        waitFor("request received", 10, () -> null != incoming[1]);
        GTicket answer = (GTicket)incoming[1];
        assertEquals("Carol", ((GUser)incoming[0]).getNickname());
        assertTrue(answer.isMine());
        assertFalse(answer.isWatching());
        // The answer is a new, unsent ticket of ours, so it has no id yet. It is tied to the
        // request through the request's code and carries one invite of type 6.
        assertNull(answer.getId());
        assertEquals(code, answer.getRequestTicket().getCode());
        assertEquals(1, answer.getInvites().length());
        assertEquals(6, answer.getInvites().at(0).getType());

        // the answer goes out with a fresh position, its link handed to the app to deliver
        GInvite[] deliver = new GInvite[1];
        // The send starts before any position is known, so the fake position fed in afterwards is
        // what lets it go on. The listener only keeps the invite that becomes ready.
        SendTicketHelper.send(briroto, new SendTicketHelper.GListener()
        {
            @Override
            public void locationFailed()
            {
            }

            @Override
            public void inviteReady(GInvite invite)
            {
                deliver[0] = invite;
            }

            @Override
            public void inviteFailed()
            {
            }
        }, answer, 20000);
        call("location 47.61 -122.33");
        waitFor("answer ready to deliver", 10, () -> null != deliver[0]);
        assertSame(answer.getInvites().at(0), deliver[0]);
        // The delivered invite is the answer's own invite object, in state 3, with a link on the
        // stub host.
        assertEquals(3, deliver[0].getState());
        assertTrue(deliver[0].getUrl(), deliver[0].getUrl().startsWith("https://" + server.host() + "/"));
        // The answer has a server id only after it was sent, so it is looked up here and not
        // earlier.
        JsonObject onServer = server.state.tickets.get(answer.getId());
        assertEquals("link", State.str(onServer.getAsJsonArray("invites").get(0).getAsJsonObject(), "type"));
        helper.detach();
    }

    @Test
    public void helpersClaimTicketsAndKeepConversations() throws Exception
    {
        start("alice", "alice-pass", false);
        JsonObject carol;
        synchronized (server.state)
        {
            carol = server.state.newUser("Carol");
        }
        JsonObject[] shared = new JsonObject[1];
        String code = sharedByCarol(carol, shared);

        // a ticket we follow shows in our history as a sibling, which the helper claims
        int[] decoded = new int[1];
        // This decode uses type 2, and its sink is expected to report events equal to 1 once the
        // ticket is followed.
        briroto.decodeInvite(code, 2).addListener(new GEventListener()
        {
            @Override
            public void eventsOccurred(GBriroto source, int type, int events, Object extra)
            {
                decoded[0] = events;
            }
        });
        waitFor("followed", 10, () -> 1 == decoded[0]);
        // The helper is attached after the follow, and the server's $owner must then change to our
        // user id.
        AutoOwnershipHelper ownership = new AutoOwnershipHelper();
        ownership.attach(briroto);
        String self = briroto.getUserManager().getSelf().getId();
        waitFor("ticket taken over", 15, () -> self.equals(State.str(shared[0], "$owner")));
        // The history must also hold the ticket and mark it as ours; the lookup repeats so that a
        // missing entry fails the check instead of throwing.
        waitFor("ours in history", 10, () -> (null != briroto.getHistoryManager().findTicketByTicketId(State.str(shared[0], "id")))
                                       && briroto.getHistoryManager().findTicketByTicketId(State.str(shared[0], "id")).isMine());
        ownership.detach();

        // conversations keep one outgoing code and the incoming ones, across instances
        GTicket sent = BrirotoFactory.createTicket(3600000, null, null);
        sent.addInvite(BrirotoFactory.createInvite(3, "Dan", "+15550222"));
        briroto.sendTicket(sent);
        // The conversation helper needs the invite's code, so the send must have finished first.
        waitFor("sent", 10, () -> null != sent.getInvites().at(0).getCode());
        // Instances built with the same name share the stored data, which is why the reloaded
        // instance and the last fresh one see earlier changes.
        ConversationHelper conversations = new ConversationHelper(host.activity, "conversations");
        conversations.attach(briroto);
        assertTrue(conversations.addTicket("chat-1", sent));
        assertEquals(sent.getId(), conversations.getOutgoingTicket("chat-1").getId());
        assertTrue(conversations.addIncomingInviteCode("chat-1", code));
        // Adding a known incoming code again still returns true, yet the reloaded instance holds
        // only one code, so duplicates are not stored twice.
        assertTrue(conversations.addIncomingInviteCode("chat-1", code));
        ConversationHelper reloaded = new ConversationHelper(host.activity, "conversations");
        assertEquals(sent.getInvites().at(0).getCode(), reloaded.getOutgoingInviteCode("chat-1"));
        assertEquals(1, reloaded.getIncomingInviteCodes("chat-1").size());
        // Removing the outgoing code leaves the incoming codes in place.
        reloaded.removeOutgoingInviteCode("chat-1", sent.getInvites().at(0).getCode());
        assertTrue(reloaded.hasIncomingTickets("chat-1"));
        reloaded.removeIncomingInviteCode("chat-1", code);
        // Once the last incoming code is removed, a fresh instance returns null for the
        // conversation, not an empty set.
        assertNull(new ConversationHelper(host.activity, "conversations").getIncomingInviteCodes("chat-1"));
    }
}
