/*
 * Turns server data held in GPrimitive trees into the card model, updating held objects in place
 * rather than replacing them. Cards, members, invites and objects follow one reconcile pattern:
 * gather the ids in the list, decode each entry into the held item with that id or into a new one
 * from the factory, then remove held items whose id was not seen. Card types, members, tickets and
 * objects are plain field copies. Events are always decoded into new objects and left to the
 * activity to deduplicate. Every method is static and the class holds no state.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Reads cards and their parts in the server's form (see stubs/PROTOCOL.md, "Cards"):
 * card {"id","type","name","invite_code","members":[member],"invites":[invite],"objects":[object]},
 * member {"id","user_id","name","state","self","ticket":cardTicket,"request":cardTicket},
 * invite {"id","invite":<invite>}, card ticket {"card_id","card_member_id","ticket_id","invite_code",
 * "reference"}, object {"id","card_id","member_id","user_id","type",..}, event {"id","card_id",
 * "card_member_id","user_id","type","kind","created_time","last_modified_time","data"} and card
 * type {"id","name","description","category","notifications":[..]}.
 */
class CardDecoder
{
    //=========================================================================
    // Card list and cards
    //=========================================================================

    /**
     * The list is every card of the account: known cards are updated, new ones added and cards
     * missing from it removed.
     */
    public static void decode(GCardManagerPrivate cardManager, GPrimitive cardsList)
    {
        // Ids seen in the list are used after the loop to find cards the server no longer has.
        // With cards A and B held and a list of A and C, A is updated, C is created and added, and
        // B is removed.
        GVector<String> ids = new GVector<String>();
        for (int ii = 0, count = cardsList.size(); ii < count; ++ii)
        {
            GPrimitive item = cardsList.get(ii);
            String id = item.getString(Helpers.staticString("id"));
            // An entry without an id is neither decoded nor counted as seen, so a held card whose
            // entry lacks an id is removed below.
            if (Helpers.isEmpty(id))
            {
                continue;
            }
            ids.addElement(id);

            // The lookup is by card id in the manager, so a card already held keeps its identity
            // and only its fields and collections change.
            GCardPrivate card = cardManager.findCardByCardId(id);
            if (null == card)
            {
                // A new card is decoded before it is added, so the manager receives it with its id
                // already set. If the list names the same id twice, the second entry finds the
                // card made by the first and decodes over it.
                card = LibFactory.createCard();
                decode(card, item);
                cardManager.addCard(card);
            }
            else
            {
                decode(card, item);
            }
        }

        // Collected first, since removal changes the manager's list.
        GVector<GCardPrivate> gone = new GVector<GCardPrivate>();
        GArray<GCardPrivate> cards = cardManager.getCards();
        for (int ii = 0, count = cards.length(); ii < count; ++ii)
        {
            GCardPrivate card = cards.at(ii);
            if (!ids.contains(card.getId()))
            {
                gone.addElement(card);
            }
        }
        for (int ii = 0, count = gone.size(); ii < count; ++ii)
        {
            cardManager.removeCard(gone.elementAt(ii));
        }
    }

    /**
     * Collections missing from the response are left as they are; a present one is the complete
     * collection.
     */
    public static void decode(GCardPrivate card, GPrimitive response)
    {
        // The id is always written. Type, name and invite code are written only when their keys
        // are present, so a partial response keeps the old values.
        card.setId(response.getString(Helpers.staticString("id")));
        if (response.hasKey(Helpers.staticString("type")))
        {
            card.setType(response.getString(Helpers.staticString("type")));
        }
        if (response.hasKey(Helpers.staticString("name")))
        {
            card.setName(response.getString(Helpers.staticString("name")));
        }
        if (response.hasKey(Helpers.staticString("invite_code")))
        {
            card.setInviteCode(response.getString(Helpers.staticString("invite_code")));
        }

        // An empty array still counts as present, so it empties the collection: every held member,
        // invite or object is removed.
        GPrimitive members = response.get(Helpers.staticString("members"));
        if (null != members)
        {
            decodeMembers(card, members);
        }
        GPrimitive invites = response.get(Helpers.staticString("invites"));
        if (null != invites)
        {
            decodeInvites(card, invites);
        }
        GPrimitive objects = response.get(Helpers.staticString("objects"));
        if (null != objects)
        {
            decodeObjects(card, objects);
        }
    }

    /**
     * Mirrors the card list reconcile. Members are matched by member id through the card, and
     * members missing from the list are removed after the scan, not during it.
     */
    private static void decodeMembers(GCardPrivate card, GPrimitive list)
    {
        GVector<String> ids = new GVector<String>();
        for (int ii = 0, count = list.size(); ii < count; ++ii)
        {
            GPrimitive item = list.get(ii);
            String id = item.getString(Helpers.staticString("id"));
            if (Helpers.isEmpty(id))
            {
                continue;
            }
            ids.addElement(id);

            // A member already held under this id is updated in place. The decode writes every
            // member field, so values missing from the entry overwrite the old ones.
            GCardMemberPrivate member = card.findMemberByMemberId(id);
            if (null == member)
            {
                member = LibFactory.createCardMember();
                decodeMember(member, item);
                card.addMember(member);
            }
            else
            {
                decodeMember(member, item);
            }
        }

        GVector<GCardMemberPrivate> gone = new GVector<GCardMemberPrivate>();
        GArray<GCardMemberPrivate> members = card.getMembers();
        for (int ii = 0, count = members.length(); ii < count; ++ii)
        {
            GCardMemberPrivate member = members.at(ii);
            if (!ids.contains(member.getId()))
            {
                gone.addElement(member);
            }
        }
        for (int ii = 0, count = gone.size(); ii < count; ++ii)
        {
            card.removeMember(gone.elementAt(ii));
        }
    }

    /**
     * Invites are matched by the card invite id, not by the data of the nested invite.
     */
    private static void decodeInvites(GCardPrivate card, GPrimitive list)
    {
        GVector<String> ids = new GVector<String>();
        for (int ii = 0, count = list.size(); ii < count; ++ii)
        {
            GPrimitive item = list.get(ii);
            String id = item.getString(Helpers.staticString("id"));
            if (Helpers.isEmpty(id))
            {
                continue;
            }
            ids.addElement(id);

            GCardInvitePrivate invite = card.findInviteByInviteId(id);
            if (null == invite)
            {
                invite = LibFactory.createCardInvite();
                decodeInvite(invite, item);
                card.addInvite(invite);
            }
            else
            {
                decodeInvite(invite, item);
            }
        }

        GVector<GCardInvitePrivate> gone = new GVector<GCardInvitePrivate>();
        GArray<GCardInvitePrivate> invites = card.getInvites();
        for (int ii = 0, count = invites.length(); ii < count; ++ii)
        {
            GCardInvitePrivate invite = invites.at(ii);
            if (!ids.contains(invite.getId()))
            {
                gone.addElement(invite);
            }
        }
        for (int ii = 0, count = gone.size(); ii < count; ++ii)
        {
            card.removeInvite(gone.elementAt(ii));
        }
    }

    private static void decodeObjects(GCardPrivate card, GPrimitive list)
    {
        GVector<String> ids = new GVector<String>();
        for (int ii = 0, count = list.size(); ii < count; ++ii)
        {
            GPrimitive item = list.get(ii);
            String id = item.getString(Helpers.staticString("id"));
            if (Helpers.isEmpty(id))
            {
                continue;
            }
            ids.addElement(id);

            GCardObjectPrivate object = card.findObjectByObjectId(id);
            if (null == object)
            {
                // createObject ignores the payload and always makes a CardObject. The card's
                // addObject then overwrites the card id read from the payload with the card's own
                // id.
                object = createObject(item);
                decodeObject(object, item);
                card.addObject(object);
            }
            else
            {
                decodeObject(object, item);
            }
        }

        GVector<GCardObjectPrivate> gone = new GVector<GCardObjectPrivate>();
        GArray<GCardObjectPrivate> objects = card.getObjects();
        for (int ii = 0, count = objects.length(); ii < count; ++ii)
        {
            GCardObjectPrivate object = objects.at(ii);
            if (!ids.contains(object.getId()))
            {
                gone.addElement(object);
            }
        }
        for (int ii = 0, count = gone.size(); ii < count; ++ii)
        {
            // Removal through the card also stops each object it held, unlike
            // removeObjectInternal.
            card.removeObject(gone.elementAt(ii));
        }
    }

    //=========================================================================
    // Card types
    //=========================================================================

    public static void decode(GCardTypePrivate cardType, GPrimitive data)
    {
        // Every field is written unconditionally, unlike the card decode, so a missing key is set
        // to whatever getString returns for it.
        cardType.setId(data.getString(Helpers.staticString("id")));
        cardType.setName(data.getString(Helpers.staticString("name")));
        cardType.setDescription(data.getString(Helpers.staticString("description")));
        cardType.setCategory(data.getString(Helpers.staticString("category")));

        // Notifications are cleared first, so a missing or empty list leaves the type with none,
        // and decoding again does not duplicate entries.
        cardType.clearNotifications();
        GPrimitive notifications = data.get(Helpers.staticString("notifications"));
        if (null != notifications)
        {
            for (int ii = 0, count = notifications.size(); ii < count; ++ii)
            {
                // Each notification is kept as the raw primitive, without further decoding.
                cardType.addNotification(notifications.get(ii));
            }
        }
    }

    //=========================================================================
    // Members, invites and tickets
    //=========================================================================

    public static void decode(GCardMemberPrivate member, GPrimitive data)
    {
        decodeMember(member, data);
    }

    public static void decodeMember(GCardMemberPrivate member, GPrimitive data)
    {
        member.setId(data.getString(Helpers.staticString("id")));
        member.setUserId(data.getString(Helpers.staticString("user_id")));
        member.setName(data.getString(Helpers.staticString("name")));
        member.setState((int)data.getLong(Helpers.staticString("state")));
        member.setSelf(data.getBool(Helpers.staticString("self")));

        // A member shares at most one ticket and asks for at most one.
        GPrimitive ticket = data.get(Helpers.staticString("ticket"));
        // Both are replaced on every decode. A missing key, or a ticket with neither ticket id nor
        // invite code, clears it to null. The cast holds because decodeTicket builds its result
        // through LibFactory.createCardTicket.
        member.setTicket((null != ticket) ? (GCardTicketPrivate)decodeTicket(ticket) : null);
        GPrimitive request = data.get(Helpers.staticString("request"));
        member.setRequest((null != request) ? (GCardTicketPrivate)decodeTicket(request) : null);
    }

    public static void decode(GCardInvitePrivate invite, GPrimitive data)
    {
        decodeInvite(invite, data);
    }

    /**
     * The invite part is read into the card invite's own invite, or a new one.
     */
    public static void decodeInvite(GCardInvitePrivate cardInvite, GPrimitive data)
    {
        cardInvite.setId(data.getString(Helpers.staticString("id")));

        GPrimitive inviteData = data.get(Helpers.staticString("invite"));
        if (null != inviteData)
        {
            // The held InviteImpl is updated in place. If the card invite holds none, or holds
            // another implementation, a fresh InviteImpl is decoded and set instead. A missing
            // "invite" key leaves the current invite untouched.
            InviteImpl invite = (cardInvite.getInvite() instanceof InviteImpl) ? (InviteImpl)cardInvite.getInvite() : new InviteImpl();
            invite.decode(inviteData);
            cardInvite.setInvite(invite);
        }
    }

    public static void decode(GCardTicketPrivate cardTicket, GPrimitive data)
    {
        // Fields are copied as given, with no check; decodeTicket is the entry point that rejects
        // data lacking both a ticket id and an invite code.
        cardTicket.setCardId(data.getString(Helpers.staticString("card_id")));
        cardTicket.setCardMemberId(data.getString(Helpers.staticString("card_member_id")));
        cardTicket.setTicketId(data.getString(Helpers.staticString("ticket_id")));
        cardTicket.setInviteCode(data.getString(Helpers.staticString("invite_code")));
        cardTicket.setReference(data.getString(Helpers.staticString("reference")));
    }

    /**
     * A ticket needs a ticket id or an invite code; otherwise, or without data, null.
     */
    public static GCardTicket decodeTicket(GPrimitive data)
    {
        // Either key is enough: an empty ticket id with an invite code still gives a ticket, while
        // both empty gives null.
        if ((null == data) ||
            (Helpers.isEmpty(data.getString(Helpers.staticString("ticket_id"))) &&
             Helpers.isEmpty(data.getString(Helpers.staticString("invite_code")))))
        {
            return null;
        }
        GCardTicketPrivate cardTicket = LibFactory.createCardTicket();
        decode(cardTicket, data);
        return cardTicket;
    }

    //=========================================================================
    // Objects
    //=========================================================================

    public static GCardObjectPrivate createObject(GPrimitive payload)
    {
        return new CardObject();
    }

    public static void decodeObject(GCardObjectPrivate object, GPrimitive payload)
    {
        // Existing and new objects go through the same apply, so a re-fetched object has all its
        // fields and data replaced.
        apply(object, payload);
    }

    /**
     * The whole primitive is kept as the object's data; the identifying fields are also read out.
     */
    public static void apply(GCardObjectPrivate object, GPrimitive data)
    {
        // The id read out here is what the card's findObjectByObjectId matches on during the next
        // reconcile.
        object.setId(data.getString(Helpers.staticString("id")));
        object.setCardId(data.getString(Helpers.staticString("card_id")));
        object.setMemberId(data.getString(Helpers.staticString("member_id")));
        object.setUserId(data.getString(Helpers.staticString("user_id")));
        object.setType(data.getString(Helpers.staticString("type")));
        object.setData(data);
    }

    //=========================================================================
    // Events
    //=========================================================================

    public static GCardEventPrivate decodeCardEvent(GPrimitive obj)
    {
        // A new event is built on every call, even for an id already held.
        // CardActivityImpl.addEvents drops such repeats by id, and the created time read here
        // decides the event's place in the activity.
        CardEventData event = new CardEventData();
        event.setId(obj.getString(Helpers.staticString("id")));
        event.setCardId(obj.getString(Helpers.staticString("card_id")));
        event.setCardMemberId(obj.getString(Helpers.staticString("card_member_id")));
        event.setUserId(obj.getString(Helpers.staticString("user_id")));
        event.setType(obj.getString(Helpers.staticString("type")));
        event.setKind(obj.getString(Helpers.staticString("kind")));
        event.setCreatedTime(obj.getLong(Helpers.staticString("created_time")));
        event.setLastModifiedTime(obj.getLong(Helpers.staticString("last_modified_time")));
        event.setData(obj.get(Helpers.staticString("data")));
        return event;
    }

    /**
     * The payload is the list of events, or an object holding it under "events".
     */
    public static void decodeEvents(GVector<GCardEvent> events, GPrimitive payload)
    {
        // Events are appended to the caller's vector, which is not cleared first. A non-array
        // payload without an "events" key adds nothing.
        GPrimitive list = payload.isArray() ? payload : payload.get(Helpers.staticString("events"));
        if (null == list)
        {
            return;
        }
        for (int ii = 0, count = list.size(); ii < count; ++ii)
        {
            // Elements are decoded in list order, and none is skipped, even one without an id.
            events.addElement(decodeCardEvent(list.get(ii)));
        }
    }
}
