/*
 * Keeps at most one linked account object per type in a vector. Request methods build jobs or
 * requests for the server post and do nothing while start has not been called or after stop,
 * because they test the shared _briroto first. All outcomes are reported through eventsOccurred,
 * which forwards them to a CommonSink with this manager as the source. Events of type 20 are
 * renamed type 13 on the way. A successful list response rebuilds the vector through merge,
 * updating existing objects in place so references held elsewhere stay current.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * The accounts of other services linked to the self user, one per type. The list comes from the
 * server (GET users/self/linked_accounts, an array of {"type","id","user_name","display_name",
 * "status","login"}) when a push asks for it; linking, unlinking and address refreshes go through
 * their own requests. Outcomes are type 13 events on this manager (link 1/2, unlink 4/8, address
 * refresh 0x10/0x20, list refresh 0x40/0x80).
 */
class LinkedAccountsManager implements GLinkedAccountsManagerPrivate
{
    public LinkedAccountsManager()
    {
        // The sink does the listener and context bookkeeping, and this class delegates those
        // interface methods to it.
        _sink = new CommonSink(Helpers.staticString("LinkedAccounts"));
        _accounts = new GVector<GLinkedAccountPrivate>();
    }

    public void start(GBrirotoPrivate briroto)
    {
        // Requests made before this call return early. Callbacks also read the field only when
        // they fire.
        _briroto = briroto;
    }

    public void stop()
    {
        // Callbacks that arrive after stop read a null _briroto and pass it with their events.
        // Their listeners were also removed here.
        _accounts.removeAllElements();
        _sink.removeAllListeners();
        _briroto = null;
    }

    @Override
    public GArray<GLinkedAccountPrivate> getLinkedAccounts()
    {
        // The live vector is returned, not a copy. A later list refresh replaces the vector, so an
        // array obtained earlier keeps the old contents.
        return _accounts;
    }

    /**
     * Confirms a link the other service granted; the server answers with the linked account.
     */
    @Override
    public void link(String accountId, GPrimitive linkedAccount)
    {
        // The field is read once into a local, so the null test and the call that follows use the
        // same value.
        GBrirotoPrivate briroto = _briroto;
        if (null == briroto)
        {
            return;
        }
        // The job gets this manager as its event sink, so what it reports comes back through
        // eventsOccurred below. There, a type 20 code 1 event with a GPrimitive is merged into the
        // list.
        briroto.getServerPost().invokeEndpoint(new LinkedAccountConfirmJob(briroto, Helpers.<GEventSink>wrapThis(this), accountId, linkedAccount), true);
    }

    @Override
    public void unlink(GLinkedAccountPrivate account)
    {
        GBrirotoPrivate briroto = _briroto;
        if ((null == briroto) || (null == account))
        {
            return;
        }
        // A null account is ignored. The job receives the account object itself and no sink.
        briroto.getServerPost().invokeEndpoint(new LinkedAccountUnlinkJob(briroto, account), true);
    }

    @Override
    public void refreshAddress(GLinkedAccountPrivate account, String address)
    {
        GBrirotoPrivate briroto = _briroto;
        if ((null == briroto) || (null == account))
        {
            return;
        }
        // The callback reports 0x10 on either success path and 0x20 on error, each carrying the
        // account. The new address is not stored here.
        Request.ResponseListener listener = new AddressCallback(Helpers.<LinkedAccountsManager>wrapThis(this), account);
        briroto.getServerPost().invokeEndpoint(new LinkedAccountRefreshRequest(listener, account.getType(), address), true);
    }

    //-----GLinkedAccountsManagerPrivate------------------------------------------------------------

    @Override
    public void refresh()
    {
        GBrirotoPrivate briroto = _briroto;
        if (null == briroto)
        {
            return;
        }
        Request.ResponseListener listener = new ListCallback(Helpers.<LinkedAccountsManager>wrapThis(this));
        // ListCallback passes the response data to listRefreshed, or passes null on error.
        briroto.getServerPost().invokeEndpoint(new ApiRequest(1, Helpers.staticString("users/self/linked_accounts"), null, listener), true);
    }

    @Override
    public void unlinkComplete(GLinkedAccountPrivate linkedAccount, GLinkedAccountPrivate result)
    {
        // The server result is merged into the caller's object before it is reported, so listeners
        // see the updated state. The list entry is removed by type, which may be a different
        // object with the same type.
        linkedAccount.merge(result);
        _accounts.removeElement(findByType(linkedAccount.getType()));
        eventsOccurred(_briroto, 13, 4, linkedAccount);
    }

    @Override
    public void unlinkFailed(GLinkedAccountPrivate linkedAccount, GLinkedAccountPrivate result)
    {
        linkedAccount.merge(result);
        // On failure the account is updated but stays in the list.
        eventsOccurred(_briroto, 13, 8, linkedAccount);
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
     * A confirmed link (type 20, code 1) joins the list before it is reported.
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // A confirmed link is merged before listeners hear of it, so getLinkedAccounts already
        // includes it. The extra still passed on is the raw GPrimitive, not the merged account.
        if ((20 == type) && (1 == code) && (extra instanceof GPrimitive))
        {
            merge((GPrimitive)extra);
            type = 13;
        }
        else if (20 == type)
        {
            // Any other type 20 event is renamed type 13 with its code and extra kept, so
            // listeners only ever see type 13 from these flows.
            type = 13;
        }
        // The source given to listeners is this manager, not the inner sink.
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

    private GLinkedAccountPrivate findByType(String type)
    {
        // A linear scan that returns the first account with a matching type. Since merge appends
        // only when no match exists, a list built by merge holds one entry per type.
        for (int ii = 0, count = _accounts.size(); ii < count; ++ii)
        {
            GLinkedAccountPrivate account = _accounts.elementAt(ii);
            if (Helpers.safeEquals(type, account.getType()))
            {
                return account;
            }
        }
        return null;
    }

    /**
     * Takes one account as the server describes it.
     */
    private GLinkedAccountPrivate merge(GPrimitive item)
    {
        // An item without a type is skipped and null is returned, which is how listRefreshed drops
        // it.
        String type = item.getString(Helpers.staticString("type"));
        if (Helpers.isEmpty(type))
        {
            return null;
        }
        LinkedAccount received = new LinkedAccount(type);
        received.setId(item.getString(Helpers.staticString("id")));
        received.setUserName(item.getString(Helpers.staticString("user_name")));
        received.setDisplayName(item.getString(Helpers.staticString("display_name")));
        // Status and login are read as longs and narrowed to int.
        received.setStatus((int)item.getLong(Helpers.staticString("status")));
        received.setLogin((int)item.getLong(Helpers.staticString("login")));

        GLinkedAccountPrivate account = findByType(type);
        if (null == account)
        {
            _accounts.addElement(received);
            return received;
        }
        // An existing entry is updated in place rather than replaced, so objects already handed
        // out stay current.
        account.merge(received);
        return account;
    }

    private void listRefreshed(GPrimitive list)
    {
        // A null response, which is also what an error produces, or one whose type is not 1,
        // reports 0x80 and leaves the current list unchanged.
        if ((null == list) || (1 != list.type()))
        {
            eventsOccurred(_briroto, 13, 0x80, null);
            return;
        }

        // Accounts the server no longer lists are gone.
        GVector<GLinkedAccountPrivate> kept = new GVector<GLinkedAccountPrivate>();
        for (int ii = 0, count = list.size(); ii < count; ++ii)
        {
            // Merging updates the current objects, and any new account is appended to the old
            // vector as well, before that vector is dropped.
            GLinkedAccountPrivate account = merge(list.get(ii));
            if (null != account)
            {
                kept.addElement(account);
            }
        }
        // The new vector keeps the server's order. Accounts the response does not mention are
        // simply not carried over.
        _accounts = kept;
        eventsOccurred(_briroto, 13, 0x40, null);
    }

    private static class ListCallback implements Request.ResponseListener
    {
        public ListCallback(LinkedAccountsManager manager)
        {
            _manager = manager;
        }

        @Override
        public void onSuccess(Request request, GPrimitive json)
        {
            _manager.listRefreshed(json);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive data, GPrimitive extra)
        {
            // The extra payload is ignored; only the data is used.
            _manager.listRefreshed(data);
        }

        @Override
        public void onError(Request request, String type)
        {
            // Passing null routes errors into the 0x80 failure report.
            _manager.listRefreshed(null);
        }

        private LinkedAccountsManager _manager;
    }

    private static class AddressCallback implements Request.ResponseListener
    {
        public AddressCallback(LinkedAccountsManager manager, GLinkedAccountPrivate account)
        {
            _manager = manager;
            _account = account;
        }

        @Override
        public void onSuccess(Request request, GPrimitive json)
        {
            // Success reports the account object unchanged, since the response body is not read.
            _manager.eventsOccurred(_manager._briroto, 13, 0x10, _account);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive data, GPrimitive extra)
        {
            _manager.eventsOccurred(_manager._briroto, 13, 0x10, _account);
        }

        @Override
        public void onError(Request request, String type)
        {
            _manager.eventsOccurred(_manager._briroto, 13, 0x20, _account);
        }

        private LinkedAccountsManager   _manager;
        private GLinkedAccountPrivate   _account;
    }

    private GBrirotoPrivate                     _briroto;
    private CommonSink                          _sink;
    private GVector<GLinkedAccountPrivate>      _accounts;
}
