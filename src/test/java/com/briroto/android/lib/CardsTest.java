package com.briroto.android.lib;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import stubs.State;

/**
 * Cards, enabled by the organization's config, kept in step with the server through the
 * card list, card pushes and the card types.
 */
public class CardsTest extends SdkSession
{
    /** Alice is a member of the seeded card before she logs in, and cards are enabled. */
    private void aliceInCard() throws Exception
    {
        JsonObject alice;
        synchronized (server.state)
        {
            server.state.org.getAsJsonObject("config").getAsJsonObject("cards").addProperty("enabled", true);
            alice = server.state.coreUserFor(server.state.agents.get(7L));
        }
        callAs(alice, "POST", "cards/invites/card-c1/join", null);
    }

    @Test
    public void cardsFollowTheServer() throws Exception
    {
        aliceInCard();
        start("alice", "alice-pass", false);
        GCardManagerPrivate cards = briroto.getCardManagerPrivate();
        // the list fetched at start holds the card, decoded with its members; card types follow
        waitFor("card listed", 10, () -> (null != cards.findCardByCardId("c1")) && (1 == cards.findCardByCardId("c1").getMembers().length()));
        waitFor("card types", 10, () -> "Delivery".equals(cards.findCardTypeById("delivery").getName()));
        GCardPrivate card = cards.findCardByCardId("c1");

        // a card push brings what changed in that card
        JsonObject carol;
        synchronized (server.state)
        {
            carol = server.state.newUser("Carol");
        }
        callAs(carol, "POST", "cards/invites/card-c1/join", null);
        briroto.handleRemoteNotification("{\"type\":\"n_card\",\"body\":{\"card_id\":\"c1\"}}");
        waitFor("Carol in the card", 10, () -> 2 == card.getMembers().length());

        // card types changed on the server come with a push
        synchronized (server.state)
        {
            server.state.cardTypes.get(0).getAsJsonObject().addProperty("name", "Delivery crew");
        }
        briroto.handleRemoteNotification("{\"type\":\"n_refresh\",\"flags\":\"card_types\"}");
        waitFor("card type renamed", 10, () -> "Delivery crew".equals(cards.findCardTypeById("delivery").getName()));

        // the card list is complete: a card we left goes with the next feed push
        synchronized (server.state)
        {
            String self = briroto.getUserManager().getSelf().getId();
            for (JsonElement member : server.state.cards.get("c1").getAsJsonArray("members"))
            {
                if (self.equals(State.str(member.getAsJsonObject(), "user_id")))
                {
                    server.state.cards.get("c1").getAsJsonArray("members").remove(member);
                    break;
                }
            }
        }
        briroto.handleRemoteNotification("{\"type\":\"n_cards_feed\"}");
        waitFor("card dropped", 10, () -> null == cards.findCardByCardId("c1"));
    }
}
