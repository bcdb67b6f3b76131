/*
 * Keeps a persistent map from a conversation id to the invite codes of tickets shared in that
 * conversation: at most one outgoing code and a list of incoming codes. The map lives in _cache.
 * It is loaded from a storage unit in the constructor and written back in full after each add or
 * remove. A ticket the user watches counts as incoming and is stored by its own code; any other
 * ticket counts as outgoing and is stored by its first invite's code. Lookups that return tickets
 * need an attached, started briroto, and they resolve codes through the history manager or the
 * user manager.
 */
package com.briroto.android.toolbox;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GStorageUnit;

public class ConversationHelper implements GCommon
{
    /**
     * Storage is created from context and tag, so helpers with different tags keep separate maps.
     * After construction _cache is never null.
     */
    public ConversationHelper(Object context, String tag)
    {
        _storage = CoreFactory.createStorage(context, tag);

        // Load saved cache
        _cache = _storage.load();

        // If cache is not available then create a new one
        if (_cache == null)
        {
            _cache = CoreFactory.createPrimitive(2);
        }
    }

    /**
     * Only the reference is stored and no listener is registered; the ticket lookups check briroto
     * on each call.
     */
    public void attach(GBriroto briroto)
    {
        if (_briroto != null || briroto == null)
            return;
        _briroto = briroto;
    }

    public void detach()
    {
        if (_briroto == null)
            return;
        _briroto = null;
    }

    /**
     * Returns false for a null ticket, or for a ticket that is not watched and has no invites.
     * Otherwise it returns the result of the matching add call.
     */
    public boolean addTicket(String conversationId, GTicket ticket)
    {
        if (ticket == null)
            return false;
        if (ticket.isWatching())
            return addIncomingInviteCode(conversationId, ticket.getCode());
        else if (ticket.getInvites().length() > 0)
            return addOutgoingInviteCode(conversationId, ticket.getInvites().at(0).getCode());
        return false;
    }

    /**
     * Uses the same incoming or outgoing choice as addTicket, so it removes the same code that
     * addTicket stored.
     */
    public void removeTicket(String conversationId, GTicket ticket)
    {
        if (ticket == null)
            return;
        if (ticket.isWatching())
            removeIncomingInviteCode(conversationId, ticket.getCode());
        else if (ticket.getInvites().length() > 0)
            removeOutgoingInviteCode(conversationId, ticket.getInvites().at(0).getCode());
    }

    /**
     * A new conversation always starts with an empty incoming list, which the incoming paths rely
     * on. An existing outgoing code is overwritten, so there is at most one.
     */
    public boolean addOutgoingInviteCode(String conversationId, String outgoingInviteCode)
    {
        if (conversationId == null || outgoingInviteCode == null)
            return false;
        GPrimitive conversation = _cache.get(conversationId);
        if (conversation == null)
        {
            conversation = CoreFactory.createPrimitive(2);
            conversation.put(CoreFactory.createString("incoming"), CoreFactory.createPrimitive(1));
            _cache.put(conversationId, conversation);
        }
        conversation.put(CoreFactory.createString("outgoing"), outgoingInviteCode);
        _storage.save(_cache);
        return true;
    }

    /**
     * A duplicate is removed before the code is appended, so each code appears once and the latest
     * addition sits at the end. For example, [A,B] plus A becomes [B,A].
     */
    public boolean addIncomingInviteCode(String conversationId, String incomingInviteCode)
    {
        if (conversationId == null || incomingInviteCode == null)
            return false;
        GPrimitive conversation = _cache.get(conversationId);
        if (conversation == null)
        {
            conversation = CoreFactory.createPrimitive(2);
            conversation.put(CoreFactory.createString("incoming"), CoreFactory.createPrimitive(1));
            _cache.put(conversationId, conversation);
        }
        GPrimitive incomingInviteCodes = conversation.get(CoreFactory.createString("incoming"));
        remove(incomingInviteCodes, incomingInviteCode);
        incomingInviteCodes.put(CoreFactory.createPrimitive(incomingInviteCode));
        _storage.save(_cache);
        return true;
    }

    /**
     * Clears the outgoing code only if it equals the stored one, and drops the conversation when
     * its incoming list is also empty. Storage is saved whenever an outgoing entry exists, even if
     * nothing changed.
     */
    public void removeOutgoingInviteCode(String conversationId, String outgoingInviteCode)
    {
        if (conversationId == null || outgoingInviteCode == null)
            return;
        GPrimitive conversation = _cache.get(conversationId);
        if (conversation == null)
            return;
        GPrimitive outgoing = conversation.get(CoreFactory.createString("outgoing"));
        if (outgoing == null)
            return;
        if (outgoing.getString().equals(outgoingInviteCode))
        {
            conversation.remove(CoreFactory.createString("outgoing"));
            if (conversation.get(CoreFactory.createString("incoming")).size() == 0)
                _cache.remove(conversationId);
        }
        _storage.save(_cache);
    }

    /**
     * Removes the first match, then drops the conversation once no incoming codes and no outgoing
     * code remain.
     */
    public void removeIncomingInviteCode(String conversationId, String incomingInviteCode)
    {
        if (conversationId == null || incomingInviteCode == null)
            return;
        GPrimitive conversation = _cache.get(conversationId);
        if (conversation == null)
            return;
        GPrimitive incomingInviteCodes = conversation.get(CoreFactory.createString("incoming"));
        remove(incomingInviteCodes, incomingInviteCode);
        if (incomingInviteCodes.size() == 0 && (conversation.get(CoreFactory.createString("outgoing")) == null))
            _cache.remove(conversationId);
        _storage.save(_cache);
    }

    public boolean hasOutgoingTicket(String conversationId)
    {
        return (getOutgoingInviteCode(conversationId) != null);
    }

    public boolean hasIncomingTickets(String conversationId)
    {
        GPrimitive incomingInviteCodes = getIncomingInviteCodes(conversationId);
        return (incomingInviteCodes != null && incomingInviteCodes.size() != 0);
    }

    /**
     * Returns null when the id, the conversation or the outgoing entry is missing.
     */
    public String getOutgoingInviteCode(String conversationId)
    {
        if (conversationId == null)
            return null;
        GPrimitive conversation = _cache.get(conversationId);
        if (conversation == null)
            return null;
        GPrimitive outgoing = conversation.get(CoreFactory.createString("outgoing"));
        if (outgoing == null)
            return null;
        return outgoing.getString();
    }

    public GPrimitive getIncomingInviteCodes(String conversationId)
    {
        if (conversationId == null)
            return null;
        GPrimitive conversation = _cache.get(conversationId);
        if (conversation == null)
            return null;
        return conversation.get(CoreFactory.createString("incoming"));
    }

    /**
     * Also returns null until the history manager is synced, because the code is resolved against
     * the history.
     */
    public GTicket getOutgoingTicket(String conversationId)
    {
        if (conversationId == null)
            return null;
        if (_briroto == null || !_briroto.isStarted())
            return null;
        if (!_briroto.getHistoryManager().isSynced())
            return null;
        String outgoingInviteCode = getOutgoingInviteCode(conversationId);
        if (outgoingInviteCode == null)
            return null;
        return _briroto.getHistoryManager().findTicketByInviteCode(outgoingInviteCode);
    }

    /**
     * Scans the incoming codes from last to first, so the most recently added code that the user
     * manager can resolve wins. Returns null if none resolve.
     */
    public GTicket getIncomingTicket(String conversationId)
    {
        if (conversationId == null)
            return null;
        if (_briroto == null || !_briroto.isStarted())
            return null;
        GPrimitive incomingInviteCodes = getIncomingInviteCodes(conversationId);
        if (incomingInviteCodes == null)
            return null;
        for (int i = incomingInviteCodes.size() - 1; i >= 0; i--)
        {
            GTicket ticket = _briroto.getUserManager().findTicketByInviteCode(incomingInviteCodes.getString(i));
            if (ticket != null)
                return ticket;
        }
        return null;
    }

    /**
     * Linear search that removes only the first equal entry; a code that is not present leaves the
     * array unchanged.
     */
    private void remove(GPrimitive array, String inviteCode)
    {
        int length = array.size();
        for (int i = 0; i < length; i++)
        {
            if (inviteCode.equals(array.getString(i)))
            {
                array.remove(i);
                return;
            }
        }
    }

    private GBriroto _briroto = null;
    private GStorageUnit _storage;
    private GPrimitive _cache;
}
