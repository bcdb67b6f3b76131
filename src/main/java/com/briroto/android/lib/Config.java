/*
 * Keeps the SDK settings object and the stored accounts in memory and writes them as one record
 * through a file storage unit that load opens. load must run first: it opens the store, replaces
 * the in-memory contents and accounts only with stored objects, and applies any stored log levels.
 * save writes the contents and accounts, plus the current account and device id when they are set.
 * The typed getters read dotted keys from the contents and fall back to a default when a key is
 * absent, and several setters fire a type 11 event only when the value actually changes. Every
 * event passes through eventsOccurred, which stamps the settings as fetched for this version when
 * the server's settings arrive and then hands the event to the sink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;

/**
 * The SDK settings and the account they belong to, kept in storage ("config_v2") under the prefix
 * of the server.
 *
 * The settings are one flat object (getContents) with dotted keys, "g." for the general ones; the
 * server's settings (ConfigFetchEndpoint) are merged into it with the same keys, and the
 * application may keep its own entries there too. The accounts ({"un","psw","key","tok","texp"}
 * by name), the current account and the device id are stored beside the settings, not in them.
 *
 * Changes that others react to are sent as type 11 events: 1 XoA profile, 2 location sharing,
 * 8 accounts linked.
 */
class Config implements GConfigPrivate
{
    /**
     * Until load finds stored data, the settings and accounts are new empty primitives, so every
     * getter returns its default and getCurrentAccount finds nothing.
     */
    public Config()
    {
        _sink = new CommonSink(Helpers.staticString("Config"));
        _store = new FileStorageUnit();
        _contents = new Primitive(2);
        _accounts = new Primitive(2);
    }

    /**
     * The prefix of what is stored for a server: its host with anything but letters and digits
     * turned into '_'.
     */
    public static String buildPrefix(String url)
    {
        String host = Helpers.safeStr(url);
        StringBuilder prefix = new StringBuilder(host.length());
        for (int ii = 0, length = host.length(); ii < length; ++ii)
        {
            char c = host.charAt(ii);
            prefix.append(Character.isLetterOrDigit(c) ? c : '_');
        }
        return prefix.toString();
    }

    //-----Storage and lifecycle--------------------------------------------------------------------

    @Override
    public void load(GContextHolder contextHolder, String prefix, String url, String apiKey)
    {
        _contextHolder = contextHolder;
        _apiKey = apiKey;
        // Only a null prefix makes load derive one from the url; a given prefix, even an empty
        // one, is used as it stands.
        _store.open(contextHolder, (null == prefix) ? buildPrefix(url) : prefix, null, Helpers.staticString("config_v2"));

        GPrimitive data = _store.load();
        // When nothing is stored, load returns before applyLogLevels, so the constructor's empty
        // contents and accounts stay and the Debug levels are left alone.
        if (null == data)
        {
            return;
        }
        GPrimitive contents = data.get(Helpers.staticString("contents"));
        // Only object-valued entries replace the in-memory ones; a missing or non-object entry
        // leaves the previous object in place.
        if ((null != contents) && contents.isObject())
        {
            _contents = contents;
        }
        GPrimitive accounts = data.get(Helpers.staticString("accounts"));
        if ((null != accounts) && accounts.isObject())
        {
            _accounts = accounts;
        }
        _currentAccount = data.getString(Helpers.staticString("current"));
        _deviceId = data.getString(Helpers.staticString("device"));
        // Stored log levels take effect as soon as the store is read, without waiting for the next
        // fetch.
        applyLogLevels();
    }

    @Override
    public void save()
    {
        // Each save builds a fresh record and writes it whole; a null current account or device id
        // is left out of it rather than stored as null.
        GPrimitive data = new Primitive(2);
        data.put(Helpers.staticString("contents"), _contents);
        data.put(Helpers.staticString("accounts"), _accounts);
        if (null != _currentAccount)
        {
            data.put(Helpers.staticString("current"), _currentAccount);
        }
        if (null != _deviceId)
        {
            data.put(Helpers.staticString("device"), _deviceId);
        }
        _store.save(data);
    }

    /**
     * Events from here on carry the briroto.
     */
    public void start(GBrirotoPrivate briroto)
    {
        // Until start runs, _briroto is null, and events fired by the setters carry a null
        // briroto.
        _briroto = briroto;
    }

    public void stop()
    {
        // The state is written before the briroto is dropped, so changes made since the last save
        // survive a stop.
        save();
        _briroto = null;
    }

    //-----Account----------------------------------------------------------------------------------

    @Override
    public GPrimitive getAccounts()
    {
        // Returns the field itself, so a caller's changes to it are what the next save writes.
        return _accounts;
    }

    @Override
    public GPrimitive getCurrentAccount()
    {
        // The current name is used as a key into the accounts; with no current name the answer is
        // null without a lookup.
        return (null == _currentAccount) ? null : _accounts.get(_currentAccount);
    }

    /**
     * The account becomes the current one; it belongs to the API key of this config.
     */
    @Override
    public void saveCurrentAccount(String accountName, String accountPassword)
    {
        // An empty name is ignored, and the current account stays as it was.
        if (Helpers.isEmpty(accountName))
        {
            return;
        }
        // A new record replaces any earlier one under the same name, so that account's token and
        // expiry are dropped. Nothing is saved here; the change reaches storage with the next
        // save.
        GPrimitive account = new Primitive(2);
        account.put(Helpers.staticString("un"), accountName);
        account.put(Helpers.staticString("psw"), Helpers.safeStr(accountPassword));
        account.put(Helpers.staticString("key"), Helpers.safeStr(_apiKey));
        _accounts.put(accountName, account);
        _currentAccount = accountName;
    }

    /**
     * No account is current any more; the stored accounts stay.
     */
    public void forgetCurrentAccount()
    {
        // Nothing is saved here, so the stored current name stays until the next save.
        _currentAccount = null;
    }

    @Override
    public void saveCurrentDeviceId(String deviceId)
    {
        // Not saved here either; getDeviceId generates an id only while this one is empty.
        _deviceId = deviceId;
    }

    /**
     * The device id given by the application, else one made up once for this device.
     */
    @Override
    public String getDeviceId()
    {
        // The generated id is saved at once, so the same id comes back after a restart.
        if (Helpers.isEmpty(_deviceId))
        {
            _deviceId = Platform.generateDeviceId();
            save();
        }
        return _deviceId;
    }

    @Override
    public String getAccessToken()
    {
        GPrimitive account = getCurrentAccount();
        return (null == account) ? null : account.getString(Helpers.staticString("tok"));
    }

    /**
     * @param refreshRate how long the token lives (ms).
     */
    @Override
    public void saveAccessToken(String accessToken, long refreshRate)
    {
        GPrimitive account = getCurrentAccount();
        // Without a current account the token is dropped and nothing is saved.
        if (null == account)
        {
            return;
        }
        account.put(Helpers.staticString("tok"), accessToken);
        // The expiry is an absolute time: a refresh rate of 3600000 at a Concurrent.getTime of T
        // stores T + 3600000.
        account.put(Helpers.staticString("texp"), Concurrent.getTime() + refreshRate);
        save();
    }

    @Override
    public void forgetAccessToken()
    {
        GPrimitive account = getCurrentAccount();
        if (null == account)
        {
            return;
        }
        account.remove(Helpers.staticString("tok"));
        account.remove(Helpers.staticString("texp"));
        save();
    }

    //-----Settings from the server-----------------------------------------------------------------

    @Override
    public GPrimitive getContents()
    {
        return _contents;
    }

    /**
     * True until the settings were fetched once with this version of the SDK and application.
     */
    @Override
    public boolean hasConfigVersionChanged()
    {
        // g.cfgVer is written only in eventsOccurred when settings are fetched, so after the SDK
        // or the application changes version, the string built by getConfigVersion differs and
        // this becomes true again.
        return !Helpers.safeEquals(_contents.getString(Helpers.staticString("g.cfgVer")), getConfigVersion());
    }

    @Override
    public int getMaximumNicknameLength()
    {
        // The stored long is cast to int, so values beyond the int range wrap.
        return (int)getLong(Helpers.staticString("g.nickLen"), 40);
    }

    @Override
    public long getMaximumTicketDuration()
    {
        // The default is 24 × 60 × 60 × 1000 = 86400000 ms, one day.
        return getLong(Helpers.staticString("g.maxDur"), 24 * 60 * 60 * 1000L);
    }

    @Override
    public long getTrackTrimLength()
    {
        // The default is 2 × 60 × 60 × 1000 = 7200000 ms, two hours.
        return getLong(Helpers.staticString("g.trimLen"), 2 * 60 * 60 * 1000L);
    }

    @Override
    public long getEtaUpdateInterval()
    {
        // The default is 30000 ms.
        return getLong(Helpers.staticString("g.etaInt"), 30 * 1000L);
    }

    /**
     * How often tracked users are polled while they share (ms).
     */
    @Override
    public long getGetRate()
    {
        return getLong(Helpers.staticString("g.getRate"), 5000);
    }

    @Override
    public boolean areRemoteTriggersEnabled()
    {
        return getBool(Helpers.staticString("g.remTrig"), true);
    }

    @Override
    public boolean isLocalChatNotificationsEnabled()
    {
        return getBool(Helpers.staticString("g.chatNtf"), true);
    }

    @Override
    public boolean isPremiumInvitesEnabled()
    {
        return getBool(Helpers.staticString("g.prem"), false);
    }

    @Override
    public boolean isInvitePollPushEnabled()
    {
        return getBool(Helpers.staticString("g.invPoll"), false);
    }

    @Override
    public boolean isAccuracyPluggedHigh()
    {
        return getBool(Helpers.staticString("g.accPlugHi"), true);
    }

    @Override
    public boolean isAccuracyStationaryLow()
    {
        return getBool(Helpers.staticString("g.accStatLo"), false);
    }

    /**
     * Regions are watched by the SDK itself instead of the platform's geofences.
     */
    @Override
    public boolean useBrirotoProximity()
    {
        return getBool(Helpers.staticString("g.ownProx"), false);
    }

    public boolean isInviteViewersTrackingEnabled()
    {
        return getBool(Helpers.staticString("g.viewers"), false);
    }

    public boolean isPushEchoingEnabled()
    {
        return getBool(Helpers.staticString("g.echo"), false);
    }

    //-----Settings of the application--------------------------------------------------------------

    @Override
    public boolean isEnterprise()
    {
        return getBool(Helpers.staticString("g.ent"), false);
    }

    @Override
    public void setEnterpriseFlag(boolean enterprise)
    {
        // Setters like this one change memory only; they reach storage with the next save (stop, a
        // token change, a fetch or a newly generated device id).
        _contents.put(Helpers.staticString("g.ent"), enterprise);
    }

    @Override
    public boolean isSharingSpeed()
    {
        return getBool(Helpers.staticString("g.speed"), false);
    }

    @Override
    public void allowSpeedSharing(boolean allow)
    {
        // Only a real change is stored and fires an event, so listeners never see a repeat of the
        // same value.
        if (allow == isSharingSpeed())
        {
            return;
        }
        _contents.put(Helpers.staticString("g.speed"), allow);
        fire(2);
    }

    @Override
    public int getExpireOnArrival()
    {
        return (int)getLong(Helpers.staticString("g.expOnAr"), 0);
    }

    @Override
    public void setExpireOnArrival(int mode)
    {
        // Same pattern as allowSpeedSharing; this uses event code 1, which setXoaProfile also
        // fires.
        if (mode == getExpireOnArrival())
        {
            return;
        }
        _contents.put(Helpers.staticString("g.expOnAr"), mode);
        fire(1);
    }

    /**
     * The arrival trackers to run: an array of {"id":"platform_prox"|"auto_prox"|"hybrid_prox",...}.
     */
    @Override
    public GPrimitive getXoaProfile()
    {
        GPrimitive profile = _contents.get(Helpers.staticString("g.xoa"));
        // A missing profile gives a new empty primitive on each call; it is not stored, so changes
        // to it are lost unless passed to setXoaProfile.
        return (null != profile) ? profile : new Primitive(1);
    }

    @Override
    public void setXoaProfile(GPrimitive profile)
    {
        _contents.put(Helpers.staticString("g.xoa"), profile);
        // Unlike the other event-firing setters, this fires even when the profile is unchanged.
        fire(1);
    }

    /**
     * The routing source used when a ticket names none; by default the server's own (src 4).
     */
    @Override
    public GPrimitive getDirectionsProvider()
    {
        GPrimitive provider = _contents.get(Helpers.staticString("g.dirProv"));
        if (null == provider)
        {
            // The default is built fresh on each call and is not stored in the contents.
            provider = new Primitive(2);
            provider.put(Helpers.staticString("src"), 4L);
        }
        return provider;
    }

    @Override
    public void setDirectionsProvider(GPrimitive provider)
    {
        _contents.put(Helpers.staticString("g.dirProv"), provider);
    }

    @Override
    public String getActiveSharingNotificationMessage()
    {
        return _contents.getString(Helpers.staticString("g.actMsg"));
    }

    @Override
    public void setActiveSharingNotificationMessage(String message)
    {
        // A null message removes the entry rather than storing a null value.
        if (null == message)
        {
            _contents.remove(Helpers.staticString("g.actMsg"));
        }
        else
        {
            _contents.put(Helpers.staticString("g.actMsg"), message);
        }
    }

    public boolean isDiagnosticDataEnabled()
    {
        return getBool(Helpers.staticString("g.diag"), true);
    }

    @Override
    public void setDiagnosticDataEnabled(boolean enabled)
    {
        _contents.put(Helpers.staticString("g.diag"), enabled);
    }

    @Override
    public void setRemoteLoggingEnabled(boolean enabled)
    {
        _contents.put(Helpers.staticString("g.remLog"), enabled);
    }

    public boolean isRemoteLoggingEnabled()
    {
        return getBool(Helpers.staticString("g.remLog"), false);
    }

    public boolean areCardsEnabled()
    {
        return getBool(Helpers.staticString("g.cards"), false);
    }

    @Override
    public void setCardsEnabled(boolean enabled)
    {
        _contents.put(Helpers.staticString("g.cards"), enabled);
    }

    @Override
    public boolean hasCardBeenCreated()
    {
        return getBool(Helpers.staticString("g.cardCr"), false);
    }

    @Override
    public void setCardCreated(boolean created)
    {
        _contents.put(Helpers.staticString("g.cardCr"), created);
    }

    @Override
    public boolean areAccountsLinked()
    {
        return getBool(Helpers.staticString("g.acctLnk"), false);
    }

    @Override
    public void setAccountsLinked(boolean linked)
    {
        // An unchanged value fires no event; a change fires code 8.
        if (linked == areAccountsLinked())
        {
            return;
        }
        _contents.put(Helpers.staticString("g.acctLnk"), linked);
        fire(8);
    }

    @Override
    public boolean shouldAppendToVisibleTicketsOnly()
    {
        return getBool(Helpers.staticString("g.visOnly"), false);
    }

    @Override
    public void setAppendToVisibleTicketsOnly(boolean visibleOnly)
    {
        _contents.put(Helpers.staticString("g.visOnly"), visibleOnly);
    }

    /**
     * Pushes asking for a sync are carried out at once, even in the background.
     */
    @Override
    public boolean shouldForceRefresh()
    {
        return getBool(Helpers.staticString("g.force"), false);
    }

    @Override
    public void setForceRefresh(boolean force)
    {
        _contents.put(Helpers.staticString("g.force"), force);
    }

    /**
     * Log levels the server asks for (with a batch answer): a level number or name (trace,
     * verbose, debug, info, warning, error, none).
     */
    @Override
    public void setDebugLevel(String level)
    {
        // The levels are applied at once, so the new level takes effect without a save or reload.
        _contents.put(Helpers.staticString("g.dbgLvl"), level);
        applyLogLevels();
    }

    @Override
    public void setFileLevel(String level)
    {
        _contents.put(Helpers.staticString("g.fileLvl"), level);
        applyLogLevels();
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

    /**
     * Settings fetched from the server arrive as type 11, code 15; they count as fetched for this
     * version from then on.
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // The stamp, the log levels and the save all happen before listeners hear the event, so a
        // listener that calls hasConfigVersionChanged already gets false.
        if ((11 == type) && (15 == code))
        {
            _contents.put(Helpers.staticString("g.cfgVer"), getConfigVersion());
            applyLogLevels();
            save();
        }
        // Every event, including the ones the setters fire through fire, reaches the sink with
        // this config wrapped as its source.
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

    private long getLong(String key, long defaultValue)
    {
        // Checking hasKey first means a stored 0 or false counts as set and is not replaced by the
        // default.
        return _contents.hasKey(key) ? _contents.getLong(key) : defaultValue;
    }

    private boolean getBool(String key, boolean defaultValue)
    {
        return _contents.hasKey(key) ? _contents.getBool(key) : defaultValue;
    }

    private void fire(int code)
    {
        // Setter events go through eventsOccurred like server events; their codes are never 15, so
        // they do not stamp the config version.
        eventsOccurred(_briroto, 11, code, Helpers.wrapThis(this));
    }

    private String getConfigVersion()
    {
        // This reads _contextHolder, which only load sets, so it runs correctly only after load.
        return Helpers.staticString("2.109.300/") + Platform.getAppVersion(_contextHolder.getContext());
    }

    private void applyLogLevels()
    {
        String debug = _contents.getString(Helpers.staticString("g.dbgLvl"));
        String file = _contents.getString(Helpers.staticString("g.fileLvl"));
        // With neither level stored, the current Debug levels are left untouched.
        if ((null == debug) && (null == file))
        {
            return;
        }
        // An unset debug level keeps Debug's current level; an unset file level falls back to 7,
        // the number parseLevel gives to "none".
        Debug.setLevels(parseLevel(debug, Debug.getLevel()), parseLevel(file, 7));
    }

    private static int parseLevel(String level, int defaultLevel)
    {
        if (Helpers.isEmpty(level))
        {
            return defaultLevel;
        }
        // A leading digit makes the whole string a number: "3" gives 3, with no range check.
        if (Character.isDigit(level.charAt(0)))
        {
            return (int)Helpers.toLong(level);
        }
        String[] names = { "trace", "verbose", "debug", "info", "warning", "error", "none" };
        for (int ii = 0; ii < names.length; ++ii)
        {
            if (names[ii].equalsIgnoreCase(level))
            {
                // Names match ignoring case and are numbered from 1, "trace" 1 to "none" 7, so
                // "Warning" gives 5.
                return ii + 1;
            }
        }
        // An unknown name keeps the default level.
        return defaultLevel;
    }

    /**
     * Set by start and cleared by stop; it is the briroto passed with fired events.
     */
    private GBrirotoPrivate     _briroto;
    private CommonSink          _sink;
    private GContextHolder      _contextHolder;
    private FileStorageUnit     _store;
    private String              _apiKey;
    private GPrimitive          _contents;
    private GPrimitive          _accounts;
    /**
     * A name key into _accounts, or null when no account is current.
     */
    private String              _currentAccount;
    private String              _deviceId;
}
