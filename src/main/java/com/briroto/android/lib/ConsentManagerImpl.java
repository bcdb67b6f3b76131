/*
 * Keeps the user's consent record as a GPrimitive saved through a FileStorageUnit and reports each
 * change as a type 28 event with one code bit: 1 no consent stored, 2 or 4 grant succeeded or
 * failed, 8 or 16 revoke succeeded or failed, 32 or 64 server sync done or failed. start() must
 * run first: it binds the Briroto instance, loads the record and registers a ConsentSyncListener
 * that waits for the server connection. grantConsent and revokeConsent change the record in
 * memory, then send it at once or defer it until authentication, and the callbacks save only on
 * success.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;

/**
 * Implementation of the ConsentManager.
 */
class ConsentManagerImpl implements GConsentManagerPrivate {

    /**
     * Storage is created here but opened and loaded only in start(), so until then getConsentState
     * reports none unless the manager is exempt.
     */
    public ConsentManagerImpl() {
        sink = new CommonSink(Helpers.staticString("ConsentManager"));
        storage = new FileStorageUnit();
        exempt = false;
    }

    //
    // Event Handlers
    //

    private static class ConsentSyncListener implements GEventListener {
        /**
         * When firstSync is true the local record is pushed to the server once the event arrives;
         * when false the server's copy is pulled instead.
         */
        private ConsentManagerImpl owner;
        private boolean firstSync;

        public ConsentSyncListener(ConsentManagerImpl owner, boolean firstSync) {
            this.owner = owner;
            this.firstSync = firstSync;
        }

        /**
         * Reacts only to type 1 events whose code has bit 4 set (code0 6 qualifies, code0 2 does
         * not), handles one such event and then detaches itself.
         */
        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code0, Object obj0) {
            // Look for the event which lets us know we can sync our consent manager properly
            if ((1 == type)
                    && (0 != (code0 & 4))) {
                if (firstSync) {
                    // For first sync override current state, otherwise wait as normal
                    GServerPost serverPost = ((GBrirotoPrivate)briroto).getServerPost();
                    // The callback follows the recorded consent value: a stored 'no' is sent as a
                    // revocation, any other value as a grant, so the reply emits the matching
                    // event codes.
                    Request.ResponseListener callback = Helpers.safeEquals(
                            owner.getProperties().getString(Helpers.staticString("consent")),
                            BrirotoConstants.USER_CONSENT_NO())
                            ? new RevokeCallback(owner) : new GrantCallback(owner);
                    ConsentRequest cr = new ConsentRequest(
                            callback,
                            owner.getProperties());
                    serverPost.invokeEndpoint(cr, true);
                } else {
                    // Not a first sync, so the server record is fetched and merged rather than the
                    // local one being sent.
                    owner.syncWithServer();
                }
                briroto.removeListener(Helpers.wrapThis(this));
            }
        }
    }

    /**
     * Both success variants go to the same handler and the response body is ignored;
     * RevokeCallback follows the same pattern.
     */
    private static class GrantCallback implements Request.ResponseListener {
        private ConsentManagerImpl owner;

        public GrantCallback(ConsentManagerImpl _owner) {
            owner = _owner;
        }

        @Override
        public void onSuccess(Request request, GPrimitive type) {
            onSuccessWithExtra(request, type, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive type, GPrimitive other) {
            owner.onGrantSucceeded();
        }

        @Override
        public void onError(Request request, String msg) {
            owner.onGrantFailed(msg);
        }
    }

    private static class RevokeCallback implements Request.ResponseListener {
        private ConsentManagerImpl owner;

        public RevokeCallback(ConsentManagerImpl _owner) {
            owner = _owner;
        }

        @Override
        public void onSuccess(Request request, GPrimitive type) {
            onSuccessWithExtra(request, type, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive type, GPrimitive other) {
            owner.onRevokeSucceeded();
        }

        @Override
        public void onError(Request request, String msg) {
            owner.onRevokeFailed(msg);
        }
    }

    /**
     * Unlike the grant and revoke callbacks, this one passes the response body on so
     * onSyncResponse can merge it.
     */
    private static class SyncCallback implements Request.ResponseListener {
        private ConsentManagerImpl owner;

        public SyncCallback(ConsentManagerImpl _owner) {
            owner = _owner;
        }

        @Override
        public void onSuccess(Request request, GPrimitive type) {
            onSuccessWithExtra(request, type, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive type, GPrimitive other) {
            owner.onSyncResponse(type);
        }

        @Override
        public void onError(Request request, String msg) {
            owner.onSyncFailed(msg);
        }
    }

    /**
     * Only a confirmed grant saves the record; on failure the change made by recordConsent stays
     * in memory but the file keeps the previous state.
     */
    private void onGrantSucceeded() {
        pending = false;
        save();
        eventsOccurred(briroto, 28, 2, null);
    }

    private void onGrantFailed(String msg) {
        pending = false;
        eventsOccurred(briroto, 28, 4, msg);
    }

    /**
     * Same pattern as the grant handlers: success saves and emits 8, failure emits 16 with the
     * server message as the event object.
     */
    private void onRevokeSucceeded() {
        pending = false;
        save();
        eventsOccurred(briroto, 28, 8, null);
    }

    private void onRevokeFailed(String msg) {
        pending = false;
        eventsOccurred(briroto, 28, 16, msg);
    }

    /**
     * While a grant or revoke is pending the response is dropped, so a late sync cannot overwrite
     * the newer choice, and no event is emitted in that case.
     */
    private void onSyncResponse(GPrimitive type) {
        if (pending) {
            // don't sync with server while a request is pending
            return;
        }

        // If the response has an id then it indicates that the server
        // has some consent details
        GPrimitive id = type.get(Helpers.staticString("id"));
        // An id with type code 64 counts as no id and leaves the local record alone; otherwise the
        // listed keys are copied and saved. Event 32 follows in both cases.
        if (null != id && 64 != id.type()) {
            // server has a version of properties
            // sync the properties
            copyProperty(type, Helpers.staticString("consent"));
            copyProperty(type, Helpers.staticString("created_time"));
            copyProperty(type, Helpers.staticString("type"));
            copyProperty(type, Helpers.staticString("partner_id"));
            copyProperty(type, Helpers.staticString("application"));
            copyProperty(type, Helpers.staticString("app_version"));
            copyProperty(type, Helpers.staticString("privacy_policy_version"));
            copyProperty(type, Helpers.staticString("terms_conditions_version"));

            save();
        }
        eventsOccurred(briroto, 28, 32, null);
    }

    private void onSyncFailed(String msg) {
        eventsOccurred(briroto, 28, 64, msg);
    }

    //
    // Helper Methods
    //

    private void load() {
        // If storage returns null, a fresh primitive of type 2 is created, so properties is
        // non-null after load().
        properties = storage.load();
        if (null == properties) {
            properties = CoreFactory.createPrimitive(2);
        }
    }

    private void save() {
        storage.save(properties);
    }

    /**
     * Static, so the stored file can be deleted without an instance, using the same prefix and
     * consent_manager name that start() passes to storage.open.
     */
    public static void deleteStoredConsent(GDirectory directory, String prefix) {
        directory.deleteFile(FileStorageUnit.buildFileName(prefix, Helpers.staticString("consent_manager")));
    }

    /**
     * Overwrites consent, time, type, partner id and app name and version in memory without
     * saving; a revocation records a null type.
     */
    private void recordConsent(boolean status, String consentType, long partnerId) {
        if (null == properties) {
            load();
        }

        if (status) {
            properties.put(Helpers.staticString("consent"), BrirotoConstants.USER_CONSENT_YES());
        } else {
            properties.put(Helpers.staticString("consent"), BrirotoConstants.USER_CONSENT_NO());
        }
        properties.put(Helpers.staticString("created_time"), briroto.getTime());
        properties.put(Helpers.staticString("type"), consentType);
        properties.put(Helpers.staticString("partner_id"), partnerId);
        properties.put(Helpers.staticString("application"), Platform.getAppName(briroto.getContextHolder().getContext()));
        properties.put(Helpers.staticString("app_version"), Platform.getAppVersion(briroto.getContextHolder().getContext()));

        // Policy versions are always set at one
        properties.put(Helpers.staticString("privacy_policy_version"), 1L);
        properties.put(Helpers.staticString("terms_conditions_version"), 1L);
    }

    /**
     * Values with type code 8 are copied with getLong and code 32 with getString; missing keys and
     * other types leave the local value unchanged.
     */
    private void copyProperty(GPrimitive from, String key) {
        if (from.hasKey(key)) {
            GPrimitive obj = from.get(key);
            if (8 == obj.type()) {
                properties.put(key, obj.getLong());
            } else if (32 == obj.type()) {
                properties.put(key, from.getString(key));
            }
        }
    }

    //
    // GEventSink
    //

    @Override
    public boolean addListener(GEventListener listener) {
        return sink.addListener(listener);
    }

    @Override
    public void associateContext(long key, Object value) {
        sink.associateContext(key, value);
    }

    @Override
    public void clearContext(long key) {
        sink.clearContext(key);
    }

    @Override
    public void deriveContext(GEventSink parent) {
        sink.deriveContext(parent);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code0, Object obj0) {
        // The manager itself, not the sink, is passed as the event source, so listeners see the
        // manager.
        sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code0, obj0);
    }

    @Override
    public Object getContext(long key) {
        return sink.getContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys() {
        return sink.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners() {
        return sink.getListeners();
    }

    @Override
    public boolean hasContext(long key) {
        return sink.hasContext(key);
    }

    @Override
    public boolean removeListener(GEventListener listener) {
        return sink.removeListener(listener);
    }

    //
    // GConsentManager
    //

    @Override
    public String getConsentState() {
        // Exempt takes priority over any stored value; no record, or a record without a consent
        // key, reads as none.
        if (exempt) {
            return BrirotoConstants.USER_CONSENT_EXEMPT();
        }

        if (null == properties) {
            return BrirotoConstants.USER_CONSENT_NONE();
        }

        if (properties.hasKey(Helpers.staticString("consent"))) {
            return properties.getString(Helpers.staticString("consent"));
        } else {
            return BrirotoConstants.USER_CONSENT_NONE();
        }
    }

    @Override
    public boolean hasConsent() {
        // Exempt counts as consent, so this is true after exemptFromConsent(true) whatever is
        // stored.
        return (Helpers.safeEquals(getConsentState(), BrirotoConstants.USER_CONSENT_YES()))
                || (Helpers.safeEquals(getConsentState(), BrirotoConstants.USER_CONSENT_EXEMPT()));
    }

    @Override
    public void exemptFromConsent(boolean exempt) {
        // Only the flag changes; stored data and registered listeners stay, and start() and
        // syncWithServer check the flag when they run.
        this.exempt = exempt;
    }

    @Override
    public void grantConsent(String consentType, long partnerId) {
        // The call returns without any event before start() or after stop(), for a negative
        // partner id, or for a type other than subject or guardian.
        if (null == briroto) {
            return;
        }

        if (partnerId < 0L) {
            return;
        }

        if (!Helpers.safeEquals(consentType, BrirotoConstants.CONSENT_TYPE_SUBJECT()) &&
                !Helpers.safeEquals(consentType, BrirotoConstants.CONSENT_TYPE_GUARDIAN())) {
            // The given type wasn't accepted
            return;
        }

        // Record the user has granted consent.

        recordConsent(true, consentType, partnerId);
        Debug.updateLoggingConsent(BrirotoConstants.USER_CONSENT_YES());

        // pending stops onSyncResponse from merging server data until a grant callback clears it.
        pending = true;
        GServerPost serverPost = briroto.getServerPost();
        final int authState = serverPost.getAuthState();
        // Auth state 1 defers the request: a first-sync listener sends the record when the
        // connection event arrives, and the listener registered by start() is removed so it cannot
        // also run a server sync.
        if (1 == authState) {
            // We aren't authenticated currently, so ensure consent is sent with
            // the first authentication. The properties set in 'recordConsent'
            // will be used for this
            ConsentSyncListener csl = new ConsentSyncListener(Helpers.wrapThis(this), true);
            briroto.addListener(csl);
            if (null != listener) {
                briroto.removeListener(listener);
                listener = null;
            }
            serverPost.authenticate();
        } else {
            // We are authenticated, send the user consent immediately
            // following any other pending events
            ConsentRequest cr = new ConsentRequest(
                    new GrantCallback(Helpers.wrapThis(this)),
                    properties);
            serverPost.invokeEndpoint(cr, true);
        }
    }

    @Override
    public void revokeConsent(long partnerId) {
        // Unlike grantConsent, there is no partner id check here.
        if (null == briroto) {
            return;
        }

        // Record the user has revoked consent.
        recordConsent(false, null, partnerId);
        Debug.updateLoggingConsent(BrirotoConstants.USER_CONSENT_NO());

        // When auth state is 1, the revocation is sent with the first authentication. save() runs
        // only after a successful server response.
        pending = true;
        // A first-sync listener replaces any waiting one and is kept in the listener field.
        // Because 'no' is recorded, it sends a revocation. This branch does not call authenticate.
        if (1 == briroto.getServerPost().getAuthState()) {
            if (null != listener) {
                briroto.removeListener(listener);
            }
            listener = new ConsentSyncListener(Helpers.wrapThis(this), true);
            briroto.addListener(listener);
        } else {
            // We are authenticated properly so we can send the user consent now
            ConsentRequest cr = new ConsentRequest(
                    new RevokeCallback(Helpers.wrapThis(this)),
                    properties);
            briroto.getServerPost().invokeEndpoint(cr, true );
        }
    }

    @Override
    public GPrimitive getProperties() {
        return properties;
    }

    @Override
    public void syncWithServer() {
        // An exempt manager never contacts the server; otherwise the result comes back through
        // SyncCallback as event 32 or 64.
        if (exempt) {
            return;
        }

        SyncJob job = new SyncJob(new SyncCallback(Helpers.wrapThis(this)));
        briroto.getServerPost().invokeEndpoint(job, false, true);
    }

    //
    // GConsentManagerPrivate
    //

    @Override
    public void start(GBrirotoPrivate briroto) {
        this.briroto = briroto;
        storage.open(briroto.getContextHolder(), briroto.getPrefix(), null, Helpers.staticString("consent_manager"));
        load();
        pending = false;

        if (exempt) {
            return;
        }

        // Code 1 is emitted before the sync listener is registered and only when nothing is
        // stored.
        if (Helpers.safeEquals(getConsentState(), BrirotoConstants.USER_CONSENT_NONE())) {
            eventsOccurred(briroto, 28, 1, null);
        }
        // This listener waits for the connection event and then pulls the server's record.
        listener = new ConsentSyncListener(Helpers.wrapThis(this), false);
        briroto.addListener(listener);
    }

    @Override
    public void stop() {
        storage.stop();
        // Properties are kept in memory after stop. With briroto null, grantConsent returns early.
        briroto = null;
    }

    //
    // Members
    //

    // EventSink
    private CommonSink sink = null;
    // Storage
    private FileStorageUnit storage = null;
    // Persisted user consent Json
    private GPrimitive properties = null;
    // Current briroto
    private GBrirotoPrivate briroto = null;
    // Listener awaiting the server post to become ready
    private GEventListener listener = null;
    // Whether the consent manager is not enforcing any consent
    private boolean exempt = false;
    // Whether the consent manager is currently waiting
    // for a response from a request
    private boolean pending = false;
}
