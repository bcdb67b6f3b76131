/*
 * Keeps the self user and the other users this device knows, with their tickets, in memory, and
 * stores them in a file store so a later start reloads them. start must run before anything else:
 * it opens the store, puts the self user first in the user list, loads what is stored, and takes
 * the current account name as the self id. addOrMergeUser, addTicket and viewTicket keep one
 * instance per user id and per invite code, merging newcomers into what is already held. Most
 * changes save the whole list again and raise events on the briroto. stop saves, then detaches and
 * clears everything.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * The users this device knows: the self user (the logged-in account) and the people whose tickets
 * we view, with those tickets. Users whose tickets are tracked are polled by the server post.
 * Users are kept in storage ("users_v2": {"self":user,"users":[user..]}, a user being
 * {"id","name","ns" (nickname synced),"avatar","tickets":[ticket..]}), so a restart knows them.
 * Changes are reported on the briroto as type 1 events (user added 0x800, removed 0x1000,
 * changed 0x2000).
 */
class UserManager implements GUserManagerPrivate
{
    /**
     * Only local objects are built here; _briroto and _self stay null until start, so addUser,
     * setSelfUserId and startTracking need start to have run first.
     */
    public UserManager()
    {
        _sink = new CommonSink(Helpers.staticString("UserManager"));
        _store = new FileStorageUnit();
        _users = new GVector<GUser>();
        _tracking = new GVector<GUser>();
    }

    /**
     * _briroto is set before load because load hands it to each loaded user and ticket, and the
     * store is opened before load reads it.
     */
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        _store.start(briroto, null, Helpers.staticString("users_v2"));
        _self = new UserImpl();
        _self.setBriroto(briroto);
        // The self user is listed before load runs, so a stored user whose id matches the decoded
        // self id fails the duplicate check in load and is skipped.
        _users.addElement(_self);
        load();

        // The account name is the user id; it is known before the first login.
        GPrimitive account = briroto.getConfigPrivate().getCurrentAccount();
        String accountName = (null != account) ? account.getString(Helpers.staticString("un")) : null;
        // Example: stored self id "a", account name "b": the id becomes "b" and the nickname is
        // marked unsynced so modifyUser deals with it again; nothing is saved here, so the new id
        // reaches storage at the next save.
        if (!Helpers.isEmpty(accountName) && !accountName.equals(_self.getId()))
        {
            _self.setId(accountName);
            _self.setNicknameSynced(false);
        }
    }

    public void stop()
    {
        // Saving comes first because save does nothing once _self is null.
        save();
        for (int ii = 0, count = _users.size(); ii < count; ++ii)
        {
            UserImpl user = (UserImpl)_users.elementAt(ii);
            GArray<GTicket> tickets = user.getTickets();
            for (int jj = 0, length = tickets.length(); jj < length; ++jj)
            {
                ((GTicketPrivate)tickets.at(jj)).setBriroto(null, null);
            }
            user.setBriroto(null);
        }
        _users.removeAllElements();
        _tracking.removeAllElements();
        _self = null;
        _store.stop();
        _sink.removeAllListeners();
        _briroto = null;
    }

    /**
     * Removes what is stored for the account of the given briroto.
     */
    public static void deleteStore(GBrirotoPrivate briroto)
    {
        // Works without a started manager: it opens its own store on the same name and removes it.
        FileStorageUnit store = new FileStorageUnit();
        store.start(briroto, null, Helpers.staticString("users_v2"));
        store.remove();
        store.stop();
    }

    /**
     * Starts viewing a ticket reached through an invite: the user and the ticket are kept and the
     * user is tracked.
     */
    public void viewTicket(GUserTicket userTicket)
    {
        // The user is merged first so the ticket is attached to the kept instance, and tracking
        // starts last because it asks the server post to run at once.
        GUserPrivate user = addOrMergeUser((GUserPrivate)userTicket.getUser());
        addTicket(user, (GTicketPrivate)userTicket.getTicket());
        startTracking(user);
    }

    /**
     * Keeps a user: a user already known by its id takes the new name and avatar, a new one is
     * added. Returns the user that is kept.
     */
    public GUserPrivate addOrMergeUser(GUserPrivate user)
    {
        // An empty id never matches, so a user without an id is always added as new.
        UserImpl known = (UserImpl)findUserByUserId(user.getId());
        if (null == known)
        {
            addUser(user);
            return user;
        }
        // The same instance is already held; there is nothing to merge.
        if (known == user)
        {
            return known;
        }
        // Only non-empty values overwrite, so a newcomer with a blank name or avatar leaves the
        // known ones as they are; the synced flag of the known user is not changed.
        if (!Helpers.isEmpty(user.getNickname()))
        {
            known.setNicknameCore(user.getNickname());
        }
        String avatar = user.getAvatar().getUrl();
        if (!Helpers.isEmpty(avatar))
        {
            known.getAvatar().setUrl(avatar);
        }
        return known;
    }

    /**
     * Gives a user a ticket of theirs. A ticket known by its code merges what the new one says;
     * otherwise the new one is attached. Returns the ticket that is kept.
     */
    public GTicketPrivate addTicket(GUserPrivate user, GTicketPrivate ticket)
    {
        GBrirotoPrivate briroto = _briroto;
        // This may add the user, raising its added event before the ticket exists.
        UserImpl owner = (UserImpl)addOrMergeUser(user);
        // The search covers the tickets of every user, the self user included; if the code is
        // already held under another user, that ticket stays with its owner and is returned.
        GTicketPrivate known = (GTicketPrivate)findTicketByInviteCode(ticket.getCode());
        if (null != known)
        {
            // A watched ticket holds no invites of ours: no full merge (TicketImpl.setBriroto).
            if (known != ticket)
            {
                known.merge(ticket, briroto, false, true);
            }
            return known;
        }
        // The ticket is bound to the briroto and its owner before it is listed, the same order
        // load uses; the save that follows writes it only while it is not completed.
        ticket.setBriroto(briroto, owner);
        owner.addTicket(ticket);
        briroto.eventsOccurred(briroto, 1, 0x2000, owner);
        save();
        return ticket;
    }

    //-----GUserManagerPrivate----------------------------------------------------------------------

    @Override
    public void addUser(GUserPrivate user)
    {
        // The check is on list membership, not on id, so callers wanting one user per id look the
        // id up first as addOrMergeUser does; the cast means only UserImpl instances are accepted.
        if (_users.contains(user))
        {
            return;
        }
        ((UserImpl)user).setBriroto(_briroto);
        _users.addElement(user);
        _briroto.eventsOccurred(_briroto, 1, 0x800, user);
    }

    @Override
    public GUserPrivate extractFromCache(String id, boolean create)
    {
        // Returns null for an empty id, or for an unknown id when create is false; a created user
        // carries only its id.
        GUserPrivate user = findUserByUserId(id);
        if ((null == user) && create && !Helpers.isEmpty(id))
        {
            user = new UserImpl();
            user.setId(id);
            addUser(user);
        }
        return user;
    }

    @Override
    public GUserPrivate findUserByUserId(String userId)
    {
        // The scan is linear and the first match wins; an empty id matches nothing, even a self
        // user that has no id yet.
        if (Helpers.isEmpty(userId))
        {
            return null;
        }
        for (int ii = 0, count = _users.size(); ii < count; ++ii)
        {
            GUser user = _users.elementAt(ii);
            if (userId.equals(user.getId()))
            {
                return (GUserPrivate)user;
            }
        }
        return null;
    }

    /**
     * Brings the nickname of a user in line with the server. Ours is sent when set here and
     * not yet synced; with none set, the server's is taken. A new avatar is uploaded.
     */
    @Override
    public void modifyUser(GUserPrivate user, GDrawable avatar, String reason)
    {
        GBrirotoPrivate briroto = _briroto;
        // A synced nickname is left alone. When unsynced, an empty local nickname is fetched from
        // the server, and a set one is sent with the reason; the avatar upload is independent of
        // the nickname state.
        if (!user.isNicknameSynced())
        {
            if (Helpers.isEmpty(user.getNickname()))
            {
                refreshUser(user);
            }
            else
            {
                briroto.getServerPost().invokeEndpoint(new NicknameUpdateJob(briroto, user, null, reason), true);
            }
        }
        if (null != avatar)
        {
            ((AvatarUploader)briroto.getAvatarUploader()).upload((GImagePrivate)user.getAvatar(), (GDrawablePrivate)avatar);
        }
    }

    /**
     * Fetches the user from the server: GET users/{id} (users/self for ours), answering
     * {"id","name","avatar"}.
     */
    @Override
    public void refreshUser(GUserPrivate user)
    {
        GBrirotoPrivate briroto = _briroto;
        // Nothing is sent while stopped or for a user without an id.
        if ((null == briroto) || (null == user) || Helpers.isEmpty(user.getId()))
        {
            return;
        }
        // The self user is always asked for as "users/self", whatever its id; others use their
        // url-encoded id.
        String path = Helpers.staticString("users/") + (user.isSelf() ? Helpers.staticString("self") : Helpers.urlEncode(user.getId()));
        // The answer comes back through RefreshCallback to userRefreshed.
        briroto.getServerPost().invokeEndpoint(new ApiRequest(1, path, null, new RefreshCallback(Helpers.<UserManager>wrapThis(this), user)), true);
    }

    @Override
    public void save()
    {
        // Before start or after stop there is nothing to save.
        if (null == _self)
        {
            return;
        }
        GPrimitive data = new Primitive(2);
        // The self user is saved without its tickets; only other users carry a "tickets" list.
        data.put(Helpers.staticString("self"), encodeUser(_self, false));
        GPrimitive users = new Primitive(1);
        for (int ii = 0, count = _users.size(); ii < count; ++ii)
        {
            UserImpl user = (UserImpl)_users.elementAt(ii);
            // Users without an id are left out, as load would skip them anyway.
            if ((user != _self) && !Helpers.isEmpty(user.getId()))
            {
                users.put(encodeUser(user, true));
            }
        }
        data.put(Helpers.staticString("users"), users);
        _store.save(data);
    }

    @Override
    public void setSelfUserId(String userId, boolean save)
    {
        // Needs a started manager, since _self is null otherwise; saving happens only when asked.
        _self.setId(userId);
        if (save)
        {
            save();
        }
    }

    //-----GUserManager-----------------------------------------------------------------------------

    @Override
    public GUser getSelf()
    {
        return _self;
    }

    @Override
    public GArray<GUser> getUsers()
    {
        // The live list is returned, not a copy.
        return _users;
    }

    /**
     * The other users that share a standalone ticket with us.
     */
    @Override
    public GArray<GUser> getStandaloneUsers()
    {
        // A new list on each call; the self user is never in it.
        GVector<GUser> users = new GVector<GUser>();
        for (int ii = 0, count = _users.size(); ii < count; ++ii)
        {
            GUser user = _users.elementAt(ii);
            if ((user != _self) && (null != user.getActiveStandalone()))
            {
                users.addElement(user);
            }
        }
        return users;
    }

    @Override
    public GUser findOrCreateUserByUserId(String userId)
    {
        return extractFromCache(userId, true);
    }

    @Override
    public GTicket findTicketByInviteCode(String inviteCode)
    {
        // The code is cleaned once and then compared with each ticket's code as it stands; an
        // empty cleaned code returns null without scanning.
        String code = TicketCode.cleanupInviteCode(inviteCode);
        if (Helpers.isEmpty(code))
        {
            return null;
        }
        for (int ii = 0, count = _users.size(); ii < count; ++ii)
        {
            GArray<GTicket> tickets = _users.elementAt(ii).getTickets();
            for (int jj = 0, length = tickets.length(); jj < length; ++jj)
            {
                GTicket ticket = tickets.at(jj);
                if (code.equals(ticket.getCode()))
                {
                    return ticket;
                }
            }
        }
        return null;
    }

    @Override
    public void startTracking(GUser user)
    {
        // A user already tracked is ignored, so each tracked user holds exactly one reference
        // taken here.
        if ((null == user) || _tracking.contains(user))
        {
            return;
        }
        _tracking.addElement(user);
        ((GUserPrivate)user).addReference();
        _briroto.getServerPost().doPost();
    }

    @Override
    public void stopTracking(GUser user)
    {
        // The reference is dropped only when the user was in the list, which balances
        // startTracking.
        if (_tracking.removeElement(user))
        {
            ((GUserPrivate)user).removeReference();
        }
    }

    @Override
    public Enumeration<GUser> getTracking()
    {
        return _tracking.elements();
    }

    /**
     * Only the active standalone ticket of a tracked user is polled.
     */
    @Override
    public int getUserTrackingMode()
    {
        return 1;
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
        // Events go out with this manager as their source.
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

    //-----Internal---------------------------------------------------------------------------------

    void userRefreshed(GUserPrivate user, GPrimitive data)
    {
        GBrirotoPrivate briroto = _briroto;
        if ((null == briroto) || (null == data) || !data.isObject())
        {
            return;
        }
        String name = data.getString(Helpers.staticString("name"));
        // Other users always take a non-empty server name. The self user takes it only when
        // already synced or when no local nickname is set. Example: self nickname "X" unsynced,
        // server "Y": "X" stays and remains unsynced so modifyUser can still send it.
        if (!Helpers.isEmpty(name) && (!user.isSelf() || user.isNicknameSynced() || Helpers.isEmpty(user.getNickname())))
        {
            user.setNicknameCore(name);
            user.setNicknameSynced(true);
        }
        String avatar = data.getString(Helpers.staticString("avatar"));
        if (!Helpers.isEmpty(avatar))
        {
            ((GImagePrivate)user.getAvatar()).setUrl(avatar);
        }
        // Saved and reported even when the answer changed nothing.
        save();
        briroto.eventsOccurred(briroto, 1, 0x2000, user);
    }

    private void load()
    {
        GPrimitive data = _store.load();
        // Nothing is stored yet, as on a first start.
        if (null == data)
        {
            return;
        }
        GPrimitive self = data.get(Helpers.staticString("self"));
        if (null != self)
        {
            // Decoded into the existing self instance, which is already in the user list.
            decodeUser(_self, self);
        }
        GPrimitive users = data.get(Helpers.staticString("users"));
        for (int ii = 0, count = (null != users) ? users.size() : 0; ii < count; ++ii)
        {
            GPrimitive item = users.get(ii);
            UserImpl user = new UserImpl();
            decodeUser(user, item);
            // A stored user with no id, or with an id already listed, the self id included, is
            // skipped along with its tickets.
            if (Helpers.isEmpty(user.getId()) || (null != findUserByUserId(user.getId())))
            {
                continue;
            }
            user.setBriroto(_briroto);
            // Loaded users go straight into the list, so no added event is raised for them.
            _users.addElement(user);

            GPrimitive tickets = item.get(Helpers.staticString("tickets"));
            for (int jj = 0, length = (null != tickets) ? tickets.size() : 0; jj < length; ++jj)
            {
                TicketImpl ticket = new TicketImpl(true);
                ticket.decode(tickets.get(jj), _briroto);
                // Loaded tickets are all marked as not ours.
                ticket.setMine(false);
                ticket.setBriroto(_briroto, user);
                user.addTicket(ticket);
            }
        }
    }

    private static void decodeUser(UserImpl user, GPrimitive item)
    {
        user.setId(item.getString(Helpers.staticString("id")));
        user.setNicknameCore(item.getString(Helpers.staticString("name")));
        // The synced flag comes back from storage, so an unsynced nickname is still handled after
        // a restart.
        user.setNicknameSynced(item.getBool(Helpers.staticString("ns")));
        user.getAvatar().setUrl(item.getString(Helpers.staticString("avatar")));
    }

    private static GPrimitive encodeUser(UserImpl user, boolean tickets)
    {
        GPrimitive item = new Primitive(2);
        // Empty values are left out; "ns" is always written.
        if (!Helpers.isEmpty(user.getId()))
        {
            item.put(Helpers.staticString("id"), user.getId());
        }
        if (!Helpers.isEmpty(user.getNickname()))
        {
            item.put(Helpers.staticString("name"), user.getNickname());
        }
        item.put(Helpers.staticString("ns"), user.isNicknameSynced());
        if (!Helpers.isEmpty(user.getAvatar().getUrl()))
        {
            item.put(Helpers.staticString("avatar"), user.getAvatar().getUrl());
        }
        if (tickets)
        {
            GPrimitive list = new Primitive(1);
            GArray<GTicket> userTickets = user.getTickets();
            for (int ii = 0, count = userTickets.length(); ii < count; ++ii)
            {
                GTicketPrivate ticket = (GTicketPrivate)userTickets.at(ii);
                // Completed tickets are dropped, so they are gone after the next reload.
                if (ticket.isCompleted())
                {
                    continue;
                }
                GPrimitive encoded = new Primitive(2);
                ticket.encode(encoded, 0);
                list.put(encoded);
            }
            item.put(Helpers.staticString("tickets"), list);
        }
        return item;
    }

    /**
     * Takes the answer of refreshUser.
     */
    private static class RefreshCallback implements Request.ResponseListener
    {
        public RefreshCallback(UserManager manager, GUserPrivate user)
        {
            _manager = manager;
            _user = user;
        }

        /**
         * Both success paths hand the data to userRefreshed, which ignores anything that is not an
         * object.
         */
        @Override
        public void onSuccess(Request request, GPrimitive json)
        {
            _manager.userRefreshed(_user, json);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive data, GPrimitive extra)
        {
            _manager.userRefreshed(_user, data);
        }

        /**
         * A failure is only logged; the user stays as it was.
         */
        @Override
        public void onError(Request request, String type)
        {
            Debug.log(4, Helpers.staticString("[UserManager] Refresh failed: ") + type);
        }

        private UserManager     _manager;
        private GUserPrivate    _user;
    }

    /**
     * Null before start and after stop; several methods return early when it is null.
     */
    private GBrirotoPrivate     _briroto;
    private CommonSink          _sink;
    private FileStorageUnit     _store;
    private UserImpl            _self;
    /**
     * Holds the self user first while started, then the other users; at most one per non-empty id
     * once load and addOrMergeUser have run.
     */
    private GVector<GUser>      _users;
    /**
     * Each entry holds one reference taken in startTracking.
     */
    private GVector<GUser>      _tracking;
}
