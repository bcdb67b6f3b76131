/*
 * Exercises groups from both sides: the client creates and tracks groups, and the stub server's
 * state or calls made as another user put members, tickets and positions into them. One test
 * follows a tracked group as a second user shares a ticket into it through a public invite, and
 * then as her positions arrive. Another drives the toolbox GroupCreator through its listener
 * callbacks and then inspects the server's group record. The last saves, reads and deletes a
 * defined route on a tag the user owns, and reads the outcomes as bits of group-manager events of
 * type 9.
 */
package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GDefinedRoute;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GGroup;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GVector;
import com.briroto.android.toolbox.GroupCreator;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import stubs.State;

/**
 * Groups (tags) made through the group manager and the toolbox GroupCreator, and the
 * members who share into them, and the defined routes of the tags we own.
 */
public class GroupSharingTest extends SdkSession
{
    /**
     * Scans the group's members in order and returns the first whose user has the given id.
     * Members without a user are skipped, and null is returned when nothing matches.
     */
    private static GGroupMember memberOf(GGroup group, String userId)
    {
        for (int ii = 0; ii < group.getMembers(false).length(); ++ii)
        {
            GGroupMember member = group.getMembers(false).at(ii);
            if ((null != member.getUser()) && userId.equals(member.getUser().getId()))
            {
                return member;
            }
        }
        return null;
    }

    /**
     * Returns the first server-side group with the given name, or null. The names used in these
     * tests are unique, so the first match is the one wanted.
     */
    private JsonObject serverGroup(String name)
    {
        for (JsonObject group : server.state.groups.values())
        {
            if (name.equals(State.str(group, "name")))
            {
                return group;
            }
        }
        return null;
    }

    @Test
    public void trackedGroupShowsItsMembersAndWhereTheyAre() throws Exception
    {
        start("alice", "alice-pass", true);
        GGroupManagerPrivate groups = (GGroupManagerPrivate)briroto.getGroupManager();
        GGroup group = groups.createGroup("crew1", null, null);
        // Waits until the client reports state 4 for the group and a group of that name exists on
        // the server.
        waitFor("group made", 10, () -> (4 == group.getState()) && (null != serverGroup("crew1")));
        String self = briroto.getUserManager().getSelf().getId();

        // tracking polls the group's events: we are its first member
        groups.startTracking(group);
        // Each server-side change below is followed by skip(61) before the wait, so the tracked
        // group's poll can pick it up.
        skip(61);
        waitFor("self member", 10, () -> null != memberOf(group, self));

        // Carol shares a ticket into the group through a public invite named after it
        JsonObject carol;
        synchronized (server.state)
        {
            carol = server.state.newUser("Carol");
        }
        // A public invite named after the group is how Carol's ticket is shared into "crew1". The
        // call is made as Carol, not through the client.
        callAs(carol, "POST", "users/self/create_ticket", "{\"duration\":3600000,\"invites\":[{\"type\":\"public\",\"name\":\"crew1\",\"send\":\"client\"}]}");
        skip(61);
        String carolId = carol.get("id").getAsString();
        // Both parts are checked together, because calling getTicket() on a member that is not
        // found yet would dereference null.
        waitFor("Carol with her ticket", 10, () -> (null != memberOf(group, carolId)) && (null != memberOf(group, carolId).getTicket()));
        GTicket ticket = memberOf(group, carolId).getTicket();
        assertEquals("Carol", memberOf(group, carolId).getUser().getNickname());

        // her positions reach the member's ticket while the group is tracked
        synchronized (server.state)
        {
            // Appends one position stamped with the server's current time to the $locations of
            // Carol's ticket, which the client should read through the tracked group.
            JsonObject onServer = server.state.tickets.get(ticket.getId());
            JsonObject position = new JsonObject();
            position.addProperty("t", State.now());
            position.addProperty("lat", 47.61);
            position.addProperty("lng", -122.33);
            onServer.getAsJsonArray("$locations").add(position);
        }
        skip(61);
        waitFor("Carol's position", 10, () -> 1 == ticket.getTrack().getLocations().length());
    }

    @Test
    public void groupCreatorJoinsAndSendsInvites() throws Exception
    {
        start("alice", "alice-pass", false);
        // One-element arrays let the anonymous listener record values. Null means the callback has
        // not run yet, which is what the waits below test.
        Boolean[] sharing = new Boolean[1];
        Boolean[] completed = new Boolean[1];
        GroupCreator creator = new GroupCreator();
        creator.initialize(briroto, new GroupCreator.GGroupListener()
        {
            @Override
            public void sharingStatus(boolean active)
            {
                sharing[0] = active;
            }

            @Override
            public void deliverInvite(GGroup group, GInvite invite)
            {
            }

            @Override
            public void inviteCompleted(GInvite invite, boolean success)
            {
                completed[0] = success;
            }
        });
        // The first call is accepted. The second is refused while the first group is still in
        // progress.
        assertTrue(creator.createGroup("crew2", 3600000));
        // one group at a time
        assertFalse(creator.createGroup("crew3", 3600000));
        // an invite given before the group is known waits for it
        creator.invite(3, "+15550777");

        waitFor("sharing", 10, () -> null != sharing[0]);
        assertTrue(sharing[0]);
        waitFor("invite delivered by the server", 10, () -> null != completed[0]);
        assertTrue(completed[0]);

        // the group was made by our ticket's public invite, and the text goes out from the group
        JsonObject group = serverGroup("crew2");
        assertNotNull(group);
        JsonObject member = group.getAsJsonArray("$members").get(0).getAsJsonObject();
        assertEquals(briroto.getUserManager().getSelf().getId(), State.str(member, "id"));
        assertNotNull(server.state.ticketByCode(State.str(member, "invite")));
        // The phone number given to invite() is stored as the address of the group's first invite.
        JsonElement invite = group.getAsJsonArray("$invites").get(0);
        assertEquals("+15550777", State.str(invite.getAsJsonObject(), "address"));
        creator.detach();
    }

    @Test
    public void ownedTagSavesReadsAndDeletesARoute() throws Exception
    {
        start("alice", "alice-pass", false);
        // a tag of ours is among the owned ones from the next start's fetch on
        callAs(serverSelf(), "POST", "users/self/create_group", "{\"name\":\"fleet\"}");
        briroto.stop();
        briroto.start();
        GGroupManagerPrivate groups = (GGroupManagerPrivate)briroto.getGroupManager();
        waitFor("owned tag", 10, () -> 1 == groups.getOwnedTags().length());
        // Codes of type-9 events are ORed into one int, so a bit stays set once seen. For example,
        // the bits for saved and then deleted are both present by the time of the second wait.
        int[] events = new int[1];
        groups.addListener(new GEventListener()
        {
            @Override
            public void eventsOccurred(GBriroto source, int type, int code, Object extra)
            {
                events[0] |= (9 == type) ? code : 0;
            }
        });

        // the saved route is read back from where the server says it is
        GVector<GLocation> line = CoreFactory.createVector();
        line.addElement(CoreFactory.createLocation(47.6205, -122.3493));
        line.addElement(CoreFactory.createLocation(47.6062, -122.3321));
        // Saves a two-point line under the name "north loop", with null as the second argument.
        groups.saveRoute(line, null, "north loop");
        waitFor("route saved", 10, () -> 0 != (events[0] & BrirotoEvents.GROUPS_PREMIUM_ROUTE_SAVED));
        GDefinedRoute route = groups.getAllDefinedRoutes().at(0);
        assertEquals("north loop", route.getName());
        // State 2 marks the route as read back, after which its two points are present.
        waitFor("route read", 10, () -> 2 == route.getState());
        assertEquals(2, route.getRoute().length());
        groups.deleteRoute(route);
        waitFor("route deleted", 10, () -> 0 != (events[0] & BrirotoEvents.GROUPS_PREMIUM_ROUTE_DELETED));
        assertEquals(0, groups.getAllDefinedRoutes().length());
        // a route the server doesn't hold can't be deleted
        groups.deleteRoute(route);
        waitFor("delete failed", 10, () -> 0 != (events[0] & BrirotoEvents.GROUPS_PREMIUM_ROUTE_DELETE_FAILED));

        // and posting goes on
        GTicket ticket = BrirotoFactory.createTicket(3600000, null, null);
        briroto.sendTicket(ticket);
        waitFor("ticket created", 10, () -> null != ticket.getId());
    }
}
