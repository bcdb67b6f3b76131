/*
 * Holds one card's fields, its members, invites and objects in three vectors, and an activity
 * created with the card and never replaced. Lookups scan a vector for a matching id, adds skip an
 * item already held, and removals go by the item itself; CardDecoder's reconcile is built on
 * these. Listener and context calls all go to a CommonSink built with the string "Card", which
 * reports this card as the event source.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * A card: a shared space with members, invites and objects, and its activity. It is filled from
 * the server by CardDecoder and kept current by the card syncs. Events go to its listeners as type
 * 22 (see CardSync2, CardRemover).
 */
class CardImpl implements GCardPrivate
{
    public CardImpl()
    {
        _sink = new CommonSink(Helpers.staticString("Card"));
        // The collections and the activity exist from construction, so their getters never return
        // null.
        _members = new GVector<GCardMemberPrivate>();
        _invites = new GVector<GCardInvitePrivate>();
        _objects = new GVector<GCardObjectPrivate>();
        _activity = new CardActivityImpl();
    }

    //-----Fields set by the decoder----------------------------------------------------------------

    public void setId(String id)
    {
        _id = id;
    }

    public void setType(String type)
    {
        _type = type;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public void setInviteCode(String inviteCode)
    {
        _inviteCode = inviteCode;
    }

    //-----GCardPrivate-----------------------------------------------------------------------------

    @Override
    public String getId()
    {
        return _id;
    }

    /**
     * The state of joining the card: 8 joining, 16 joined, 128 failed (InviteCardJob).
     */
    @Override
    public void setState(int state)
    {
        _state = state;
    }

    @Override
    public String getInviteCode()
    {
        return _inviteCode;
    }

    @Override
    public GCardActivityPrivate getActivity()
    {
        return _activity;
    }

    @Override
    public GArray<GCardMemberPrivate> getMembers()
    {
        // The held vector itself is returned, not a copy, so a caller that removes members while
        // walking it changes what it walks. CardDecoder gathers its removals before making them.
        return _members;
    }

    @Override
    public GCardMemberPrivate getSelfMember()
    {
        // The first member marked as self wins. Before any members are decoded, or when none is
        // marked, the result is null.
        for (int ii = 0, count = _members.size(); ii < count; ++ii)
        {
            GCardMemberPrivate member = _members.elementAt(ii);
            if (member.isSelf())
            {
                return member;
            }
        }
        return null;
    }

    @Override
    public GCardMemberPrivate findMemberByMemberId(String memberId)
    {
        for (int ii = 0, count = _members.size(); ii < count; ++ii)
        {
            GCardMemberPrivate member = _members.elementAt(ii);
            // Matching uses Helpers.safeEquals on the id, and the first match in add order is
            // returned.
            if (Helpers.safeEquals(memberId, member.getId()))
            {
                return member;
            }
        }
        return null;
    }

    @Override
    public void addMember(GCardMemberPrivate member)
    {
        // Duplicates are judged by the vector's contains on the object, not by id; the decoder
        // looks the id up before adding.
        if (!_members.contains(member))
        {
            _members.addElement(member);
        }
    }

    @Override
    public void removeMember(GCardMemberPrivate member)
    {
        _members.removeElement(member);
    }

    @Override
    public GArray<GCardInvitePrivate> getInvites()
    {
        return _invites;
    }

    @Override
    public GCardInvitePrivate findInviteByInviteId(String inviteId)
    {
        for (int ii = 0, count = _invites.size(); ii < count; ++ii)
        {
            GCardInvitePrivate invite = _invites.elementAt(ii);
            // Invites are found by the card invite id, which the decoder reads from each entry's
            // "id" key.
            if (Helpers.safeEquals(inviteId, invite.getId()))
            {
                return invite;
            }
        }
        return null;
    }

    @Override
    public void addInvite(GCardInvitePrivate invite)
    {
        if (!_invites.contains(invite))
        {
            _invites.addElement(invite);
        }
    }

    @Override
    public void removeInvite(GCardInvitePrivate invite)
    {
        _invites.removeElement(invite);
    }

    @Override
    public GArray<GCardObjectPrivate> getObjects()
    {
        return _objects;
    }

    @Override
    public GCardObjectPrivate findObjectByObjectId(String objectId)
    {
        for (int ii = 0, count = _objects.size(); ii < count; ++ii)
        {
            GCardObjectPrivate object = _objects.elementAt(ii);
            if (Helpers.safeEquals(objectId, object.getId()))
            {
                return object;
            }
        }
        return null;
    }

    @Override
    public void addObject(GCardObjectPrivate object)
    {
        if (!_objects.contains(object))
        {
            // The card id is stamped only when the object is first added, and it overrides the
            // card id the decoder read from the payload. CardDecoder sets the card's id before
            // decoding its objects, so the stamp carries the current id.
            object.setCardId(_id);
            _objects.addElement(object);
        }
    }

    /**
     * The object is gone on the server: it is dropped and stopped.
     */
    @Override
    public void removeObject(GCardObjectPrivate object)
    {
        // stop runs only when the object was actually held, so removing an unknown object does not
        // stop it.
        if (_objects.removeElement(object))
        {
            object.stop();
        }
    }

    /**
     * Drops the object from the card only; the caller deals with the server.
     */
    @Override
    public void removeObjectInternal(GCardObjectPrivate object)
    {
        // Unlike removeObject, the object is not stopped.
        _objects.removeElement(object);
    }

    //-----GEventSink-------------------------------------------------------------------------------

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // The sink receives this card, passed through Helpers.wrapThis, as the source of the
        // event.
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    private CommonSink                      _sink;
    private String                          _id;
    private String                          _type;
    private String                          _name;
    private String                          _inviteCode;
    private int                             _state;
    /**
     * Members, invites and objects are kept in the order they were added.
     */
    private GVector<GCardMemberPrivate>     _members;
    private GVector<GCardInvitePrivate>     _invites;
    private GVector<GCardObjectPrivate>     _objects;
    /**
     * Kept as the concrete type; getActivity exposes it through GCardActivityPrivate.
     */
    private CardActivityImpl                _activity;
}
