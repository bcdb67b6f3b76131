/*
 * Checks that the favorite tickets of the logged-in user reach the stub server as one JSON blob
 * under the user's "$favorites" entry, beside a decimal version string, and that changes made on
 * the server come back to the client. The tests play another device by editing that server state
 * directly while holding its lock, then either send an "n_sync" push naming the new version or
 * give no push at all. The client's list and the server's list are compared as comma-joined
 * messages, with the newest favorite first.
 */
package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GTicket;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import stubs.State;

/**
 * Favorite tickets, kept as one versioned blob shared with the server.
 */
public class FavoritesTest extends SdkSession
{
    /**
     * Reads the favorites array from the blob the server holds for the logged-in user. The blob
     * must already exist, which is why the first waits check has("blob") before they call this.
     */
    private JsonArray serverFavorites()
    {
        return serverSelf().getAsJsonObject("$favorites").getAsJsonObject("blob").getAsJsonArray("favorites");
    }

    /**
     * Joins the "message" of each server favorite with commas in stored order, so ["work","home"]
     * gives "work,home" and a whole list can be compared as one string.
     */
    private String messages(JsonArray favorites)
    {
        StringBuilder text = new StringBuilder();
        for (int ii = 0; ii < favorites.size(); ++ii)
        {
            text.append(ii > 0 ? "," : "").append(State.str(favorites.get(ii).getAsJsonObject(), "message"));
        }
        return text.toString();
    }

    /**
     * The same comma-joined form for the client's list, so it can be compared with the server's
     * string.
     */
    private String messages(GFavoritesManagerPrivate favorites)
    {
        StringBuilder text = new StringBuilder();
        for (int ii = 0; ii < favorites.getFavorites().length(); ++ii)
        {
            text.append(ii > 0 ? "," : "").append(favorites.getFavorites().at(ii).getMessage());
        }
        return text.toString();
    }

    @Test
    public void favoritesTravelBothWays() throws Exception
    {
        start("alice", "alice-pass", false);
        GFavoritesManagerPrivate favorites = briroto.getFavoritesManager();
        // A one-hour ticket (3600000 ms) with a place and an invite of type 3, so the invite's
        // address can be checked on the server afterwards.
        GTicket ticket = BrirotoFactory.createTicket(3600000, "home", BrirotoFactory.createPlace(47.6205, -122.3493, "Seattle Center"));
        ticket.addInvite(BrirotoFactory.createInvite(3, "Carol", "+15550199"));
        favorites.addFavorite(ticket);
        favorites.addFavorite(BrirotoFactory.createTicket(1800000, "work", null));
        waitFor("on the server", 10, () -> serverSelf().getAsJsonObject("$favorites").has("blob") && (2 == serverFavorites().size()));
        // the newest comes first
        assertEquals("work,home", messages(serverFavorites()));
        // Index 1 is "home", because the newest favorite is stored first.
        JsonObject home = serverFavorites().get(1).getAsJsonObject();
        assertEquals("+15550199", State.str(home.getAsJsonArray("invites").get(0).getAsJsonObject(), "address"));

        // The expected order is read back from the client after the move, not spelled out, so the
        // server only has to end up matching whatever the local move produced.
        favorites.moveFavorite(0, 1);
        String order = messages(favorites);
        waitFor("moved on the server", 10, () -> order.equals(messages(serverFavorites())));

        // another device adds one; the push names the new version and the blob is fetched
        String version;
        // The edit happens under the lock on server.state, so it is not mixed with requests the
        // stub server is handling.
        synchronized (server.state)
        {
            JsonObject stored = serverSelf().getAsJsonObject("$favorites");
            JsonObject gym = new JsonObject();
            gym.addProperty("tag", 50);
            gym.addProperty("message", "gym");
            gym.addProperty("duration", 600000);
            stored.getAsJsonObject("blob").getAsJsonArray("favorites").add(gym);
            // next_tag is set one past the new entry's tag of 50.
            stored.getAsJsonObject("blob").addProperty("next_tag", 51);
            // Bumps the stored version by one, for example "7" to "8". The push below quotes this
            // new value.
            version = Long.toString(Long.parseLong(State.str(stored, "version")) + 1);
            stored.addProperty("version", version);
        }
        briroto.handleRemoteNotification("{\"type\":\"n_sync\",\"favorites\":\"" + version + "\"}");
        // Three entries on the client show that the blob was fetched after the push.
        waitFor("fetched", 10, () -> 3 == favorites.getFavorites().length());
        // The fetched entry keeps its place at the end of the server's array, after the moved
        // pair.
        assertEquals(order + ",gym", messages(favorites));

        // Index 2 is the "gym" entry, so removing it should bring the server back to the order
        // from before the fetch.
        favorites.removeFavorite(2);
        waitFor("removed on the server", 10, () -> order.equals(messages(serverFavorites())));
    }

    @Test
    public void changeOnAStaleVersionIsReplayedOnTheNewOne() throws Exception
    {
        start("alice", "alice-pass", false);
        GFavoritesManagerPrivate favorites = briroto.getFavoritesManager();
        favorites.addFavorite(BrirotoFactory.createTicket(3600000, "one", null));
        waitFor("first on the server", 10, () -> serverSelf().getAsJsonObject("$favorites").has("blob") && (1 == serverFavorites().size()));

        // another device changes them without a push reaching us
        synchronized (server.state)
        {
            // The version jumps to "40" and no push is sent, so the client's next write is based
            // on an older version than the server's.
            JsonObject stored = serverSelf().getAsJsonObject("$favorites");
            JsonObject other = new JsonObject();
            other.addProperty("tag", 50);
            other.addProperty("message", "other");
            other.addProperty("duration", 600000);
            stored.getAsJsonObject("blob").getAsJsonArray("favorites").add(other);
            stored.getAsJsonObject("blob").addProperty("next_tag", 51);
            stored.addProperty("version", "40");
        }

        // our change is refused as stale, the server's blob fetched, and the change made again on it
        favorites.addFavorite(BrirotoFactory.createTicket(3600000, "two", null));
        // Three entries show that the refused change was made again on the fetched blob instead of
        // being lost.
        waitFor("replayed", 10, () -> 3 == serverFavorites().size());
        // "two" comes first because it is the newest, followed by the two entries already on the
        // server.
        assertEquals("two,one,other", messages(serverFavorites()));
        waitFor("same here", 10, () -> "two,one,other".equals(messages(favorites)));
        // "41" is one past the "40" set above, so the replayed write bumped the version exactly
        // once.
        assertEquals("41", State.str(serverSelf().getAsJsonObject("$favorites"), "version"));
    }
}
