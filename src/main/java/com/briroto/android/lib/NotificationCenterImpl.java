package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GSharedPreferences;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * Receives push payloads and turns them into events on its own sink. Sync work that can't run yet
 * is kept as a bit mask in shared preferences, so it survives until start() or activation.
 */
class NotificationCenterImpl implements GNotificationCenter
{
    public NotificationCenterImpl(GContextHolder contextHolder, String prefsAppId)
    {
        //  Initialize.
        _prefs = HalFactory.openSharedPreferences(contextHolder.getContext(), prefsAppId);
        _sink = new CommonSink(Helpers.staticString("Notifications"));
        // Pending flags are stored under this key as a long but are used as an int.
        _syncFlagsKey = Helpers.staticString("sync_flags_v2");
        _pushEnabled = false;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;

        //  Take the current set of pending
        //  flags and apply them.
        int flags = takePendingFlags();
        applyFlags(flags);
    }

    @Override
    public void stop()
    {
        //  Disassociate from GBriroto.
        _briroto = null;
    }

    @Override
    public void sync(int flags)
    {
        // While there is no started API instance, flags are always deferred. Once started, they
        // run right away only if a forced refresh is configured or something is active; otherwise
        // they wait for setActive(true).
        if ((_briroto == null) || !_briroto.isStarted())
        {
            //  API core is not in state of handling sync inline
            //  so just store flags as pending for later retrieval.
            applyFlagsPending(flags);
        }
        else if (_briroto.getConfigPrivate().shouldForceRefresh() ||
                _briroto.isActive() ||
                _briroto.getHistoryManager().anyActive(false))
        {
            //  Sync requires updating we can do immediately.
            applyFlags(flags);
        }
        else
        {
            //  Otherwise we'll need to store for later
            //  retrieval like when we become active.
            applyFlagsPending(flags);
        }
    }

    @Override
    public void skipSync(int flags)
    {
        //  Remove flags from pending sync tasks.
        int savedFlags = (int)_prefs.getLong(_syncFlagsKey, 0);
        // Clears only the given bits. Example: saved 0b111 with flags 0b010 leaves 0b101.
        savedFlags &= (~flags);
        _prefs.putLong(_syncFlagsKey, savedFlags);
    }

    @Override
    public void handle(String data)
    {
        handle(data, null);
    }

    @Override
    public void handle(String data, String identifyingKey)
    {
        //  Try to retry any jobs that might help us with refreshing now.
        if ((_briroto != null) && _briroto.isStarted() && _briroto.getConfigPrivate().shouldForceRefresh())
        {
            //  If we're force refreshing then force a retry.
            _briroto.getJobQueue().retryAll(false);
        }

        //  Parse the json.
        if (Helpers.isEmpty(data))
        {
            //  Invalid data was provided.
            return;
        }

        //  Parse the payload.
        GPrimitive root = JsonSerializer.toPrimitive(data);
        if (root == null)
        {
            //  Invalid payload was provided.
            return;
        }

        //  Checking for the type.
        String typeStr = root.getString(Helpers.staticString("type"));
        if (Helpers.isEmpty(typeStr))
        {
            //  Invalid payload was provided.
            return;
        }

        //  We received a push so note it and move forward.
        _pushEnabled = true;

        //  Handle by specific push type.
        Object event = null;
        // Bits per push type: 1 invite, 4 viewer, 8 data value, 16 refresh, 32 echo, 64 sync, 128
        // config, 256 cards feed, 512 card. An unknown or "n_group" type leaves the mask at 0 and
        // sends nothing.
        int eventMask = 0;
        if (typeStr.equals("n_invite"))
        {
            event = handleInvite(root, data, identifyingKey);
            eventMask |= (event != null) ? 1 : 0;
        }
        else if (typeStr.equals("n_group"))
        {
            //  Group pushes are ignored.
        }
        else if (typeStr.equals("n_viewer"))
        {
            handleViewer();
            // A viewer push always sets its bit, with a null event.
            eventMask |= 4;
        }
        else if (typeStr.equals("n_data_value"))
        {
            event = handleDataValue(root);
            eventMask |= (event != null) ? 8 : 0;
        }
        else if (typeStr.equals("n_refresh"))
        {
            event = handleRefresh(root);
            eventMask |= (event != null) ? 16 : 0;
        }
        else if (typeStr.equals("n_echo"))
        {
            event = handleEcho(root);
            eventMask |= (event != null) ? 32 : 0;
        }
        else if (typeStr.equals("n_sync"))
        {
            event = handleSync(root);
            eventMask |= (event != null) ? 64 : 0;
        }
        else if (typeStr.equals("n_config"))
        {
            //  Config pushes are unique.
            event = null;
            // A config push always sets its bit, and the event is always null.
            eventMask |= 128;

            //  Fetch the config from the server.
            handleConfig(root);
        }
        else if (typeStr.equals("n_cards_feed"))
        {
            //  Cards feed updates are unique.
            event = handleCardsFeedNotification(root);
            // The cards feed and card bits are set even when no card manager was reached, because
            // those handlers always return the payload.
            eventMask |= 256;
        }
        else if (typeStr.equals("n_card"))
        {
            //  Card updates are unique.
            event = handleCardNotification(root);
            eventMask |= 512;
        }

        //  See if an event was generated and should be sent.
        if (eventMask != 0)
        {
            //  Notify listeners.
            eventsOccurred(_briroto, 65542, eventMask, event);
        }
    }

    private GUserMessage handleDataValue(GPrimitive values)
    {
        //  Parse the values.
        String id = values.getString(Helpers.staticString("id"));
        GPrimitive data = values.get(Helpers.staticString("data"));
        if (Helpers.isEmpty(id) || (null == data))
        {
            //  Invalid data value payload.
            return null;
        }

        //  Pull out the entry's data.
        long time = data.getLong(Helpers.staticString("t"));
        long parentId = data.getLong(Helpers.staticString("pid"));
        String name = data.getString(Helpers.staticString("n"));
        GPrimitive value = data.get(Helpers.staticString("v"));
        // A time of 0, or a missing name or value, rejects the entry. A missing "pid" is not
        // checked.
        if ((0 == time) || (null == name) || (null == value))
        {
            //  Invalid data value payload.
            return null;
        }

        //  Build up the values and send the event if there is a briroto for it.
        DataValueEntry entry = new DataValueEntry(time, parentId, name, value);
        if (_briroto != null)
        {
            //  Grab the person.
            GUserManagerPrivate um = (GUserManagerPrivate)_briroto.getUserManager();
            GUserPrivate user = um.extractFromCache(id, true);
            if (user == null)
            {
                //  Just drop the push we can't identify.
                return null;
            }

            //  Check self versus owner.
            GUser self = um.getSelf();
            // A data value addressed to a user other than self is dropped. If self is unknown, the
            // check is skipped.
            if ((self != null) && !Helpers.safeEquals(id, self.getId()))
            {
                return null;
            }

            //  Build the event.
            DataValueEvent vc = new DataValueEvent(user, entry);

            //  Send the event internally if possible.
            _briroto.eventsOccurred(_briroto, 65538, 4096, vc);
            return vc;
        }

        //  Create a one-off user.
        UserImpl user = new UserImpl();
        user.setId(id);

        //  Create the event but don't dispatch.
        return new DataValueEvent(user, entry);
    }

    private Long handleRefresh(GPrimitive values)
    {
        //  Parse out the refresh flags.
        long flags = 0;
        String rawFlags = values.getString(Helpers.staticString("flags"));
        if (Helpers.isEmpty(rawFlags))
        {
            //  Return nothing since no work was done.
            return null;
        }

        //  Merge them if valid.
        GVector<String> flagsList = Helpers.split(rawFlags, ",");
        int length = flagsList.size();
        for (int i = 0; i < length; ++i)
        {
            //  Apply the flag.
            String flagString = flagsList.elementAt(i);
            if (flagString.equals("user"))
            {
                flags |= 1;
            }
            else if (flagString.equals("history"))
            {
                flags |= 2;
            }
            else if (flagString.equals("linked_accounts"))
            {
                flags |= 4;
            }
            else if (flagString.equals("card_types"))
            {
                //  Handle this event immediately as its unique to sync other events.
                if (_briroto != null)
                {
                    GCardManagerPrivate manager = _briroto.getCardManagerPrivate();
                    if (manager != null)
                    {
                        manager.handleCardTypesNotification();
                    }
                }
            }
            else if (flagString.equals("pois"))
            {
                //  Handle this event immediately as its unique to sync other events.
                if (_briroto != null)
                {
                    GPoiManagerPrivate manager = _briroto.getPoiManagerPrivate();
                    if (manager != null)
                    {
                        manager.syncWithServer();
                    }
                }
            }
        }

        //  If no sync flags were set then no event.
        if (0 == flags)
        {
            return null;
        }

        //  Attempt to sync these flags if the configuration allows.
        sync((int)flags);
        return flags;
    }

    private GPrimitive handleSync(GPrimitive values)
    {
        // The payload itself is always returned, so the sync bit is always set for a valid
        // "n_sync" push.
        GPrimitive event = values;

        //  Check favorites.
        String favoritesVersion = values.getString(Helpers.staticString("favorites"));
        if (!Helpers.isEmpty(favoritesVersion))
        {
            if ((_briroto != null) && _briroto.isStarted())
            {
                //  Check the version immediately since were active.
                GFavoritesManagerPrivate manager = _briroto.getFavoritesManager();
                manager.checkFavoritesVersion(favoritesVersion);
            }
            else
            {
                //  Save the event for firing on sync.
                applyFlagsPending(1);
            }
        }

        return event;
    }

    private GPrimitive handleCardsFeedNotification(GPrimitive values)
    {
        // Get the card manager
        GPrimitive event = values;
        if (_briroto == null)
        {
            //  Can't do anything.
            return event;
        }
        GCardManagerPrivate cardManager = _briroto.getCardManagerPrivate();
        if (cardManager == null)
        {
            //  Can't do anything.
            return event;
        }

        //  Let the card manager process the feed.
        cardManager.handleCardsFeedNotification(values);
        return event;
    }

    private GPrimitive handleCardNotification(GPrimitive values)
    {
        // Get the card manager
        GPrimitive event = values;
        if (_briroto == null)
        {
            //  Can't do anything.
            return event;
        }
        GCardManagerPrivate cardManager = _briroto.getCardManagerPrivate();
        if (cardManager == null)
        {
            //  Can't do anything.
            return event;
        }

        //  Let the card manager process the card.
        cardManager.handleCardNotification(values);
        return event;
    }

    private void handleConfig(GPrimitive values)
    {
        //  Just nudge the config fetch to go right now. The fetch and parsing of the response deals
        //  with all of the internal side work as well.
        if (_briroto == null)
        {
            //  No point in doing anything.
            return;
        }

        //  Build and fire an endpoint request to fetch the config.
        ConfigFetchEndpoint fetch = new ConfigFetchEndpoint(_briroto);
        _briroto.getServerPost().invokeEndpoint(fetch, true);
    }

    private String handleEcho(GPrimitive values)
    {
        //  Pull out the data.
        String echo = values.getString(Helpers.staticString("data"));
        // An empty "data" value produces no event. A non-empty one is returned even when the echo
        // request is not sent.
        if (Helpers.isEmpty(echo))
        {
            //  Invalid echo payload.
            return null;
        }

        //  Only echo when the API is running and echoing is enabled.
        if ((_briroto != null) && _briroto.isStarted() && _briroto.isPushEchoingEbabled())
        {
            //  Create and invoke an endpoint request to echo the push.
            EchoPushRequest echoRequest = new EchoPushRequest(_briroto, echo);
            _briroto.getServerPost().invokeEndpoint(echoRequest, false);

            //  Refresh invites as well.
            _briroto.getTicketProtocol().refreshInvites();
        }

        //  Create an event if requested.
        return echo;
    }

    private void handleViewer()
    {
        //  This is handled internally with no event.
        if ((_briroto == null) || !_briroto.okToPost())
        {
            //  Don't do anything.
            return;
        }

        //  Ensure latest invites are shown if we're not yet active. If we
        //  are active then we can fully depend on tracking to do this.
        if (!_briroto.isActive())
        {
            _briroto.getTicketProtocol().refreshInvites();
        }

        //  Trigger the POST.
        _briroto.getServerPost().doPost();
    }

    private String handleInvite(GPrimitive values, String rawPush, String groupKey)
    {
        //  Pull out the invite data and verify its valid.
        String parametersString = values.getString(Helpers.staticString("code"));
        // The code is returned even when _briroto is null, so the invite bit is still set although
        // nothing was decoded.
        if (Helpers.isEmpty(parametersString))
        {
            //  Invalid invite payload.
            return null;
        }

        //  Build invite and invoke decoder.
        if (_briroto != null)
        {
            GInvitePrivate invite = new InviteImpl(6, null, null, null);
            invite.setText(rawPush);
            // The raw push text and the identifying key travel on the invite so the decoder can
            // pass them on.
            invite.setAddress(groupKey);
            _briroto.decodeInvite(parametersString, 1, invite);
        }

        //  Return the invite code.
        return parametersString;
    }

    /**
     * Requires _briroto to be set. Bit 1 refreshes the current user, bit 2 refreshes invites, and
     * bit 4 refreshes linked accounts.
     */
    private void applyFlags(int flags)
    {
        if ((flags & 1) != 0)
        {
            //  Refresh the current user.
            GUserManagerPrivate um = (GUserManagerPrivate)_briroto.getUserManager();
            GUserPrivate user = (GUserPrivate)um.getSelf();
            um.refreshUser(user);
        }

        if ((flags & 2) != 0)
        {
            _briroto.getTicketProtocol().refreshInvites(true);
        }

        if ((flags & 4) != 0)
        {
            _briroto.getLinkedAccountsManager().refresh();
        }
    }

    private void applyFlagsPending(int flags)
    {
        //  Or the flags together and store for later.
        long current = _prefs.getLong(_syncFlagsKey, 0);
        // OR makes repeated or overlapping requests collapse into one pending bit each.
        current |= flags;
        _prefs.putLong(_syncFlagsKey, current);
    }

    private int takePendingFlags()
    {
        //  Retrieve the current value and clear the pending flags.
        int flags = (int)_prefs.getLong(_syncFlagsKey, 0);
        // Read and clear together, so the flags taken here are not applied a second time.
        _prefs.putLong(_syncFlagsKey, 0);
        return flags;
    }

    @Override
    public boolean isPushEnabled()
    {
        return _pushEnabled;
    }

    @Override
    public void setActive(boolean activate)
    {
        // Deactivation does nothing. Only activation drains and applies the pending flags.
        if (activate)
        {
            //  Take the current set of pending
            //  flags and apply them.
            int flags = takePendingFlags();
            applyFlags(flags);
        }
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _sink.associateContext(key, context);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public void deriveContext(GEventSink parent)
    {
        _sink.deriveContext(parent);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int mask1, int mask2, Object context)
    {
        _sink.eventsOccurred(briroto, mask1, mask2, context);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    private GBrirotoPrivate     _briroto;
    private CommonSink          _sink;
    private GSharedPreferences  _prefs;
    private String              _syncFlagsKey;
    private boolean             _pushEnabled;
}
