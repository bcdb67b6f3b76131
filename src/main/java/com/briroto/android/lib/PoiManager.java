/*
 * Fetches the self user's POI list through the server post queue and, on success, overwrites the
 * stored copy and notifies the briroto's listeners. start must run before syncWithServer so that
 * _briroto and the store are bound; after stop, a late response is dropped because synced finds
 * _briroto null.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * The points of interest of the self user, as the server lists them (users/{id}/pois, an array of
 * {"id","label","name","lat","lng","address","external_id","provider_id"}). They are fetched on a
 * push asking for it and kept in storage ("pois_v2"); each sync is reported on the briroto as type
 * 26, code 1.
 */
class PoiManager implements GPoiManagerPrivate
{
    public PoiManager()
    {
        _store = new FileStorageUnit();
    }

    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        _store.start(briroto, null, Helpers.staticString("pois_v2"));
    }

    public void stop()
    {
        _store.stop();
        _briroto = null;
    }

    @Override
    public void syncWithServer()
    {
        // Read once into a local, so the check and the call use the same value even if stop clears
        // the field meanwhile.
        GBrirotoPrivate briroto = _briroto;
        // Skipped when stopped or when the self user has no id yet, since the request path is
        // built from that id.
        if ((null == briroto) || Helpers.isEmpty(briroto.getUserManager().getSelf().getId()))
        {
            return;
        }
        briroto.getServerPost().invokeEndpoint(new PoisRequest(briroto, new SyncCallback(Helpers.<PoiManager>wrapThis(this))), true);
    }

    private void synced(GPrimitive pois)
    {
        GBrirotoPrivate briroto = _briroto;
        // Only a primitive of type 1 is accepted; anything else, or null, leaves the stored list
        // and listeners untouched.
        if ((null == briroto) || (null == pois) || (1 != pois.type()))
        {
            return;
        }
        GPrimitive data = new Primitive(2);
        data.put(Helpers.staticString("pois"), pois);
        // Each sync replaces the whole stored list rather than merging it.
        _store.save(data);
        briroto.eventsOccurred(briroto, 26, 1, null);
    }

    private static class SyncCallback implements Request.ResponseListener
    {
        public SyncCallback(PoiManager manager)
        {
            _manager = manager;
        }

        @Override
        public void onSuccess(Request request, GPrimitive json)
        {
            _manager.synced(json);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive data, GPrimitive extra)
        {
            // The extra data is ignored, so this ends just as onSuccess does.
            _manager.synced(data);
        }

        @Override
        public void onError(Request request, String type)
        {
            // A failure is only logged: the stored list stays as it was and no event is raised.
            Debug.log(4, Helpers.staticString("[PoiManager] Sync failed: ") + type);
        }

        private PoiManager _manager;
    }

    private GBrirotoPrivate _briroto;
    private FileStorageUnit _store;
}
