/*
 * Each test logs in through the session base class, drives the SDK, then polls with waitFor,
 * because syncing, storing and searching finish on other threads. The helper stored reads a
 * storage unit back by name, so assertions check what was written rather than in-memory objects.
 * searchOutcome attaches a listener to the place search engine only for the length of one search.
 * It records the event code, the event's extra and the request that search returned. search builds
 * on it and insists the search completed.
 */
package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GPlaceSearchRequest;
import com.briroto.android.api.GPlaceSearchResult;
import com.briroto.android.api.GPlaceSearchResults;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * The user's points of interest synced when the server asks, the places used as
 * destinations, and the place search.
 */
public class PlacesTest extends SdkSession
{
    /**
     * Starts a storage unit under the given name on the logged-in SDK object, loads it and stops
     * it again, so each call reads the stored contents as they are at that moment.
     */
    private GPrimitive stored(String name)
    {
        FileStorageUnit store = new FileStorageUnit();
        store.start(briroto, null, name);
        GPrimitive data = store.load();
        store.stop();
        return data;
    }

    @Test
    public void poisAndPlacesAreKept() throws Exception
    {
        start("alice", "alice-pass", false);
        // The point of interest is put into the logged-in user's $pois map before the refresh
        // push, so the fetch that the push triggers finds it; the map is changed under the
        // server's lock.
        synchronized (server.state)
        {
            JsonObject poi = new JsonObject();
            poi.addProperty("id", "home");
            poi.addProperty("label", "home");
            poi.addProperty("name", "Home");
            poi.addProperty("lat", 47.6205);
            poi.addProperty("lng", -122.3493);
            serverSelf().getAsJsonObject("$pois").add("home", poi);
        }

        // a refresh push naming the POIs has them fetched and kept
        int[] synced = new int[1];
        // The counter lives in an array because the anonymous listener may only capture
        // effectively final locals. Only the events of listener type 26 are added up, and the wait
        // below wants exactly 1.
        briroto.addListener(new GEventListener()
        {
            @Override
            public void eventsOccurred(GBriroto source, int type, int events, Object extra)
            {
                synced[0] += (26 == type) ? events : 0;
            }
        });
        // The push is handed over as raw JSON; its flags value names what the client should
        // refresh.
        briroto.handleRemoteNotification("{\"type\":\"n_refresh\",\"flags\":\"pois\"}");
        waitFor("POIs synced", 10, () -> 1 == synced[0]);
        // The stored list must hold exactly the one entry added on the server, with its display
        // name intact.
        GPrimitive pois = stored("pois_v2").get("pois");
        assertEquals(1, pois.size());
        assertEquals("Home", pois.get(0).getString("name"));

        // a destination given to a ticket becomes the most recent place
        GTicket ticket = BrirotoFactory.createTicket(3600000, null, null);
        briroto.sendTicket(ticket);
        waitFor("ticket created", 10, () -> null != ticket.getId());
        // Trace of the recent places: after the first call they are [first]; after the second,
        // [second, first]; after the third, [first, second]. A repeated destination is moved to
        // the front instead of added again, which gives 2 entries with the first place at the
        // head.
        ticket.modify(-1, null, BrirotoFactory.createPlace(47.6097, -122.3422, "Pike Place Market"));
        ticket.modify(-1, null, BrirotoFactory.createPlace(47.6149, -122.1936, "Bellevue Office"));
        ticket.modify(-1, null, BrirotoFactory.createPlace(47.6097, -122.3422, "Pike Place Market"));
        // No wait comes before this read, so the test expects the places to be stored by the time
        // modify returns.
        GPrimitive places = stored("places_v2").get("places");
        assertEquals(2, places.size());
        assertEquals("Pike Place Market", places.get(0).getString("name"));
        // The server copy only has to contain the last destination's name in the end; it is polled
        // because the change is uploaded asynchronously.
        waitFor("destination on the server", 10, () -> server.state.tickets.get(ticket.getId()).toString().contains("Pike Place Market"));
    }

    @Test
    public void placeSearchAnswersNearestFirst() throws Exception
    {
        start("alice", "alice-pass", false);
        // A term matching one place's name returns that place first.
        assertEquals("Pike Place Market", search("pike", 47.60, -122.33).at(0).getName());

        // with no term every place matches, nearest to the given location first
        GArray<GPlaceSearchResult> all = search(null, 47.6149, -122.1936);
        assertEquals(3, all.length());
        assertEquals("Bellevue Office", all.at(0).getName());
        assertEquals("500 108th Ave NE, Bellevue", all.at(0).getAddress());
        assertTrue(all.at(0).getLocation().hasLocation());
        assertNotNull(all.at(0).getIcon());

        // An unknown term still ends in a completed event, since search asserts completion, but
        // with an empty result list.
        assertEquals(0, search("nowhere", 47.60, -122.33).length());

        // a search the server refuses is reported failed, with its request
        server.state.coreTokens.clear();
        Object[] refused = searchOutcome("pike", 47.60, -122.33);
        assertEquals(BrirotoEvents.PLACE_SEARCH_FAILED, refused[0]);
        // Slot 2 holds the request that search returned, and slot 1 holds the failed event's
        // extra, so the failure carries its own request.
        assertEquals(refused[2], refused[1]);
    }

    /**
     * Fails unless the event was a completion whose results refer to the same request that search
     * returned, then hands back just the result list.
     */
    private GArray<GPlaceSearchResult> search(String term, double latitude, double longitude) throws Exception
    {
        Object[] outcome = searchOutcome(term, latitude, longitude);
        assertEquals("search failed", BrirotoEvents.PLACE_SEARCH_COMPLETED, outcome[0]);
        assertEquals(outcome[2], ((GPlaceSearchResults)outcome[1]).getRequest());
        return ((GPlaceSearchResults)outcome[1]).getResults();
    }

    /** The code and extra of the place search event one search through the SDK's engine raises, and its request. */
    private Object[] searchOutcome(String term, double latitude, double longitude) throws Exception
    {
        // Slot 0 holds the event code, slot 1 the event's extra and slot 2 the request returned by
        // search.
        Object[] outcome = new Object[3];
        // The extra is stored before the code, so once the poll sees a code, the extra is already
        // in place. Events of any other listener type set the code to null, which keeps the wait
        // going.
        GEventListener listener = new GEventListener()
        {
            @Override
            public void eventsOccurred(GBriroto source, int type, int events, Object extra)
            {
                outcome[1] = extra;
                outcome[0] = (BrirotoEvents.LISTENER_PLACE_SEARCH == type) ? events : null;
            }
        };
        // The listener is added before the search starts, so a quick answer is not missed.
        briroto.getPlaceSearchEngine().addListener(listener);
        outcome[2] = briroto.getPlaceSearchEngine().search(term, new LatLng(latitude, longitude), null);
        waitFor("search done", 10, () -> null != outcome[0]);
        // Removing the listener stops later searches in the same test from overwriting this
        // outcome array.
        briroto.getPlaceSearchEngine().removeListener(listener);
        return outcome;
    }
}
