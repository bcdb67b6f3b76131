/*
 * Keeps a cache of the current user's premium invites and sends every invite operation to the
 * server through the server post of the object given to start. Each request carries a small
 * private static callback that holds the manager plus any per-request data. The callback's
 * onSuccess always goes through onSuccessWithExtra to one private handler, which updates the
 * cache. Every outcome ends in fireEvent, which reports to listeners through the shared CommonSink
 * with a fixed first type and a per-operation second type. start must run with the feature enabled
 * before any request method, since it sets m_briroto. loadInvites rebuilds both containers and
 * then uses findOrFetchPremiumInvite, with its pending-fetch table, to load branding-only invites
 * referenced by standalone users' tickets.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPremiumInvite;
import com.briroto.android.api.GUser;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;
import java.util.Iterator;

class PremiumInvitesManagerImpl implements GPremiumInvitesManagerPrivate
{
    /**
     * Completes a findOrFetchPremiumInvite request. The invite id is carried here because the
     * response holds only branding, and the id is needed both to key the cached invite and to
     * clear the pending-fetch marker on either outcome.
     */
    private static class FetchInviteCallback implements Request.ResponseListener
    {
        public FetchInviteCallback(PremiumInvitesManagerImpl outer, long inviteId) {
            m_outer = outer;
            m_inviteId = inviteId;
        }

        @Override
        public void onError(Request request, String errorMessage) {
            // Clearing the marker on failure lets a later findOrFetchPremiumInvite call for the
            // same id send a fresh request; otherwise that id would keep returning null with no
            // request ever sent.
            m_outer.clearPendingFetch(m_inviteId);
        }

        @Override
        public void onSuccess(Request request, GPrimitive response) {
            onSuccessWithExtra(request, response, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive response, GPrimitive extra) {
            // The whole response is treated as the branding object of a new non-member invite.
            m_outer.addNonMemberInvite(response, m_inviteId);
        }

        private long                        m_inviteId;
        private PremiumInvitesManagerImpl   m_outer;
    }

    /**
     * Completes saveBranding; both outcomes only fire events, 2048 on success and 1024 with the
     * error text on failure, and the held invite is passed on but not modified.
     */
    private static class SaveBrandingCallback implements Request.ResponseListener
    {
        public SaveBrandingCallback(PremiumInvitesManagerImpl outer, GPremiumInvite ticket) {
            m_outer = outer;
            m_invite = ticket;
        }

        @Override
        public void onError(Request request, String errorMessage) {
            m_outer.fireEvent(1024, errorMessage);
        }

        @Override
        public void onSuccess(Request request, GPrimitive response) {
            onSuccessWithExtra(request, response, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive response, GPrimitive extra) {
            m_outer.onBrandingSaved(response, m_invite);
        }

        private GPremiumInvite m_invite;
        private PremiumInvitesManagerImpl m_outer;
    }

    /**
     * Completes saveImage; the image type is kept so that applyImage can write the returned
     * location into the matching branding path.
     */
    private static class SaveImageCallback implements Request.ResponseListener
    {
        public SaveImageCallback(PremiumInvitesManagerImpl outer, GPremiumInvite ticket, String type) {
            m_outer = outer;
            m_invite = ticket;
            m_imageType = type;
        }

        @Override
        public void onError(Request request, String errorMessage) {
            m_outer.fireEvent(4096, errorMessage);
        }

        @Override
        public void onSuccess(Request request, GPrimitive response) {
            onSuccessWithExtra(request, response, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive response, GPrimitive extra) {
            m_outer.applyImage(response, m_invite, m_imageType);
        }

        private GPremiumInvite m_invite;
        private String m_imageType;
        private PremiumInvitesManagerImpl m_outer;
    }

    /**
     * Completes confirmInvite; success ignores the response and calls refreshInvite, which issues
     * a second request for the full invite with the same id.
     */
    private static class ConfirmInviteCallback implements Request.ResponseListener
    {
        public ConfirmInviteCallback(PremiumInvitesManagerImpl outer, String inviteId) {
            m_outer = outer;
            m_inviteId = inviteId;
        }

        @Override
        public void onError(Request request, String errorMessage) {
            m_outer.fireEvent(256, errorMessage);
        }

        @Override
        public void onSuccess(Request request, GPrimitive response) {
            onSuccessWithExtra(request, response, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive response, GPrimitive extra) {
            m_outer.refreshInvite(m_inviteId);
        }

        private String m_inviteId;
        private PremiumInvitesManagerImpl m_outer;
    }

    /**
     * Completes removeMember; it keeps the invite and the removed user's id so the cached member
     * list changes only after the server has accepted the removal.
     */
    private static class RemoveMemberCallback implements Request.ResponseListener
    {
        public RemoveMemberCallback(PremiumInvitesManagerImpl outer, GPremiumInvite invite, String userId) {
            m_outer = outer;
            m_invite = invite;
            m_userId = userId;
        }

        @Override
        public void onError(Request request, String errorMessage) {
            m_outer.fireEvent(64, errorMessage);
        }

        @Override
        public void onSuccess(Request request, GPrimitive response) {
            onSuccessWithExtra(request, response, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive response, GPrimitive extra) {
            m_outer.handleMemberRemoved(response, m_invite, m_userId);
        }

        private GPremiumInvite m_invite;
        private String m_userId;
        private PremiumInvitesManagerImpl m_outer;
    }

    /**
     * Shared by refreshInvite and refreshPremiumInviteById; success merges the returned invite
     * into the cache through updateInvite, failure fires 524288 with the error text.
     */
    private static class RefreshInviteCallback implements Request.ResponseListener
    {
        public RefreshInviteCallback(PremiumInvitesManagerImpl outer) {
            m_outer = outer;
        }

        @Override
        public void onError(Request request, String errorMessage) {
            m_outer.fireEvent(524288, errorMessage);
        }

        @Override
        public void onSuccess(Request request, GPrimitive response) {
            onSuccessWithExtra(request, response, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive response, GPrimitive extra) {
            m_outer.updateInvite(response);
        }

        private PremiumInvitesManagerImpl m_outer;
    }

    /**
     * Completes createPremiumInvite; success builds the new owned invite locally from the
     * response, failure fires 4 with the error text.
     */
    private static class CreateInviteCallback implements Request.ResponseListener
    {
        public CreateInviteCallback(PremiumInvitesManagerImpl outer) {
            m_outer = outer;
        }

        @Override
        public void onError(Request request, String errorMessage) {
            m_outer.fireEvent(4, errorMessage);
        }

        @Override
        public void onSuccess(Request request, GPrimitive response) {
            onSuccessWithExtra(request, response, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive response, GPrimitive extra) {
            m_outer.handleCreated(response);
        }

        private PremiumInvitesManagerImpl m_outer;
    }

    /**
     * Completes generateInvite; success forwards the response's string value as event 32, failure
     * fires 16.
     */
    private static class GenerateInviteCallback implements Request.ResponseListener
    {
        public GenerateInviteCallback(PremiumInvitesManagerImpl outer) {
            m_outer = outer;
        }

        @Override
        public void onError(Request request, String errorMessage) {
            m_outer.fireEvent(16, errorMessage);
        }

        @Override
        public void onSuccess(Request request, GPrimitive response) {
            onSuccessWithExtra(request, response, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive response, GPrimitive extra) {
            m_outer.notifyStatus(response);
        }

        private PremiumInvitesManagerImpl m_outer;
    }

    /**
     * Completes changeInviteName; success fires 65536 with no payload, and the cached invite is
     * not updated from the response.
     */
    private static class ChangeNameCallback implements Request.ResponseListener
    {
        public ChangeNameCallback(PremiumInvitesManagerImpl outer) {
            m_outer = outer;
        }

        @Override
        public void onError(Request request, String errorMessage) {
            m_outer.fireEvent(131072, errorMessage);
        }

        @Override
        public void onSuccess(Request request, GPrimitive response) {
            onSuccessWithExtra(request, response, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive response, GPrimitive extra) {
            m_outer.fireEvent(65536, null);
        }

        private PremiumInvitesManagerImpl m_outer;
    }

    /**
     * Completes the invite list load; failure fires event 1 with no payload and leaves the
     * existing cache untouched.
     */
    private static class LoadInvitesCallback implements Request.ResponseListener
    {
        public LoadInvitesCallback(PremiumInvitesManagerImpl outer) {
            m_outer = outer;
        }

        @Override
        public void onError(Request request, String errorMessage) {
            m_outer.fireEvent(1, null);
        }

        @Override
        public void onSuccess(Request request, GPrimitive response) {
            onSuccessWithExtra(request, response, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive response, GPrimitive extra) {
            m_outer.loadInvites(response);
        }

        private PremiumInvitesManagerImpl m_outer;
    }

    /**
     * One-shot listener that requestInvites installs when the current user has no id yet, so that
     * the load can run once initialization reports in.
     */
    private static class ReadyListener implements GEventListener
    {
        public ReadyListener(PremiumInvitesManagerImpl outer) {
            m_outer = outer;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type0, int type1, Object object) {
            // Only a first type of 1 whose second type has bit 4 set qualifies: a second type of 6
            // (binary 110) triggers the load, while 3 (binary 011) does not. After loading, the
            // listener unregisters so that it loads only once.
            if (1 == type0) {
                if ((type1 & 4) != 0) {
                    m_outer.requestInvites();
                    briroto.removeListener(Helpers.wrapThis(this));
                }
            }
        }

        private PremiumInvitesManagerImpl m_outer;
    }

    @SuppressWarnings("UnusedDeclaration")
    public PremiumInvitesManagerImpl() {
        // The containers are created empty here, so lookups and getPremiumInvites work before
        // start. m_briroto stays null until start runs with the feature enabled.
        m_commonSink = new CommonSink(Helpers.staticString("PremiumInvitesManager"));
        m_premiumInvites = new GVector<GPremiumInvite>();
        m_invitesById = new GHashtable<Long, GPremiumInvite>();
        m_pendingFetches = new GHashtable<Long, Long>();
    }

    private void notifyStatus(GPrimitive response) {
        // The response's string value becomes the payload of event 32.
        fireEvent(32, response.getString());
    }

    /**
     * Builds the invite from the create response. It is marked as owned by, and with membership
     * for, the current user without reading an owner from the response. No members are set, and
     * branding is initialized from null.
     */
    private void handleCreated(GPrimitive response) {
        long id = response.getLong(Helpers.staticString("id"));
        String name = response.getString(Helpers.staticString("name"));
        GPrimitive subscription = response.get(Helpers.staticString("subscription"));
        long expirationTime = subscription.getLong(Helpers.staticString("expiration_time"));
        String productId = subscription.getString(Helpers.staticString("product_id"));

        GPremiumInvitePrivate premiumInvite = new PremiumInviteImpl();
        premiumInvite.setBriroto(m_briroto);
        premiumInvite.setIsMember(true);
        premiumInvite.setOwned(true);
        premiumInvite.setOwnerId(m_briroto.getUserManager().getSelf().getId());
        premiumInvite.setExpirationTime(expirationTime);
        premiumInvite.setName(name);
        premiumInvite.setId(id);
        premiumInvite.setProductId(productId);
        premiumInvite.updateBranding(null);

        // add the new invite to cache
        m_premiumInvites.addElement(premiumInvite);
        // The invite goes into both the ordered vector and the id table. getPremiumInvites reads
        // the vector while findPremiumInviteById reads the table, so every insertion must update
        // both.
        m_invitesById.put(id, premiumInvite);

        // Event 8 carries the newly created invite as its payload.
        fireEvent(8, premiumInvite);
    }

    /**
     * Removes the member from the cached invite object and fires 128; the server response is not
     * read.
     */
    private void handleMemberRemoved(GPrimitive response, GPremiumInvite invite, String memberId) {
        GPremiumInvitePrivate invitePrivate = (GPremiumInvitePrivate)invite;
        invitePrivate.removeMember(memberId);
        fireEvent(128, null);
    }

    private void loadInvites(GPrimitive response) {
        // Both containers are emptied first, so stale invites disappear even when the response is
        // null or has no array. Event 2 still fires in that case.
        m_premiumInvites.removeAllElements();
        m_invitesById.clear();

        if (response != null) {
            GArray<GPrimitive> array = response.getArray();
            if (array != null) {
                // The current user's id is looked up once, outside the loop, and compared against
                // each invite's user_id.
                GUser self = m_briroto.getUserManager().getSelf();
                String selfId = self.getId();
                int count = array.length();
                for (int ii = 0; ii < count; ++ii) {
                    GPrimitive inviteObject = array.at(ii);
                    long id = inviteObject.getLong(Helpers.staticString("id"));
                    String userId = inviteObject.getString(Helpers.staticString("user_id"));
                    String name = inviteObject.getString(Helpers.staticString("name"));
                    GPrimitive brandObject = inviteObject.get(Helpers.staticString("branding"));
                    GPrimitive membersObject = inviteObject.get(Helpers.staticString("members"));
                    GPrimitive subscription = inviteObject.get(Helpers.staticString("subscription"));
                    long expirationTime = subscription.getLong(Helpers.staticString("expiration_time"));
                    String productId = subscription.getString(Helpers.staticString("product_id"));

                    GPremiumInvitePrivate premiumInvite = new PremiumInviteImpl();
                    premiumInvite.setBriroto(m_briroto);
                    premiumInvite.setIsMember(true);
                    premiumInvite.setOwnerId(userId);
                    // Every listed invite is a membership, but ownership depends on the user id:
                    // user_id "u1" with self id "u1" gives owned true, while any other user_id
                    // gives owned false.
                    premiumInvite.setOwned(Helpers.safeEquals(userId, selfId));
                    premiumInvite.setExpirationTime(expirationTime);
                    premiumInvite.setProductId(productId);
                    premiumInvite.setName(name);
                    premiumInvite.setId(id);
                    premiumInvite.setMembers(membersObject);
                    premiumInvite.updateBranding(brandObject);
                    m_premiumInvites.addElement(premiumInvite);
                    m_invitesById.put(id, premiumInvite);
                }
            }
        }
        // Event 2 fires before the standalone-user fetches start, so listeners see the member
        // invites first. Fetched invites arrive later, each with event 16384.
        fireEvent(2, null);

        // fetch the premium invite referenced by any standalone user's active ticket
        GArray<GUser> users = m_briroto.getUserManager().getStandaloneUsers();
        // For each standalone user with an active ticket, the ticket's invite id goes to
        // findOrFetchPremiumInvite. Ids already in the list just loaded return at once without a
        // request, and an id shared by several users is requested only once because of the pending
        // marker.
        for (Iterator<GUser> iterator = users.iterator(); iterator.hasNext(); ) {
            GUser user = iterator.next();
            GTicketPrivate ticket = (GTicketPrivate) user.getActive();
            if (ticket != null) {
                long inviteId = ticket.getPremiumInviteId();
                // Ids of zero or below mean the ticket references no premium invite.
                if (inviteId > 0) {
                    findOrFetchPremiumInvite(inviteId);
                }
            }
        }
    }

    /**
     * Called after a successful confirmation, with the string id converted by Helpers.toLong.
     * Event 512 fires as soon as the request is issued, before any refresh response arrives.
     */
    private void refreshInvite(String inviteId) {
        String userId = m_briroto.getUserManager().getSelf().getId();
        RefreshInviteCallback callback = new RefreshInviteCallback(Helpers.wrapThis(this));
        PremiumInviteEndpoint job = new PremiumInviteEndpoint(callback, Helpers.toLong(inviteId), userId);
        m_briroto.getServerPost().invokeEndpoint(job, true);

        fireEvent(512, null);
    }

    /**
     * Merges one invite from a server response. An invite already cached is updated in place, so
     * anyone holding that object sees the new values, and only an invite not yet cached is added
     * to the containers. A null response does nothing and fires no event.
     */
    private void updateInvite(GPrimitive response) {
        if (null != response) {
            String selfId = m_briroto.getUserManager().getSelf().getId();
            long id = response.getLong(Helpers.staticString("id"));
            String userId = response.getString(Helpers.staticString("user_id"));
            String name = response.getString(Helpers.staticString("name"));
            GPrimitive brandObject = response.get(Helpers.staticString("branding"));
            GPrimitive membersObject = response.get(Helpers.staticString("members"));
            GPrimitive subscription = response.get(Helpers.staticString("subscription"));
            long expirationTime = subscription.getLong(Helpers.staticString("expiration_time"));
            String productId = subscription.getString(Helpers.staticString("product_id"));

            boolean newInvite = false;
            GPremiumInvitePrivate premiumInvite = (GPremiumInvitePrivate)findPremiumInviteById(id);
            if (null == premiumInvite) {
                newInvite = true;
                premiumInvite = new PremiumInviteImpl();
            }

            premiumInvite.setBriroto(m_briroto);
            premiumInvite.setIsMember(true);
            premiumInvite.setOwnerId(userId);
            premiumInvite.setOwned(Helpers.safeEquals(userId, selfId));
            premiumInvite.setExpirationTime(expirationTime);
            premiumInvite.setProductId(productId);
            premiumInvite.setName(name);
            premiumInvite.setId(id);
            premiumInvite.setMembers(membersObject);
            premiumInvite.updateBranding(brandObject);

            if (newInvite) {
                m_premiumInvites.addElement(premiumInvite);
                m_invitesById.put(id, premiumInvite);
            }

            // Event 262144 fires for both new and updated invites, carrying the invite object.
            fireEvent(262144, premiumInvite);
        }
    }

    /**
     * Runs from start and from ReadyListener; the load is sent only once the current user has an
     * id.
     */
    private void requestInvites() {
        GUser self = m_briroto.getUserManager().getSelf();
        // A null self id means the user manager has no id yet. Requesting now would send a null
        // user id, so a ReadyListener is registered instead.
        if (null == self.getId()) {
            // wait until initialization completes before loading invites
            ReadyListener readyListener = new ReadyListener(Helpers.wrapThis(this));
            m_briroto.addListener(readyListener);
        } else {
            LoadInvitesCallback callback = new LoadInvitesCallback(Helpers.wrapThis(this));
            PremiumInviteJob job = new PremiumInviteJob(callback, self.getId());
            m_briroto.getServerPost().invokeEndpoint(job, true);
        }
    }

    /**
     * Writes the returned location into the branding path chosen by type. A type matching none of
     * the three constants changes nothing. Event 8192 fires with the type even when the response
     * is null.
     */
    private void applyImage(GPrimitive response, GPremiumInvite invite, String type) {
        if (response != null) {
            String path = response.getString(Helpers.staticString("location"));
            GGroupBrandingPrivate branding = (GGroupBrandingPrivate)invite.getBranding();
            if (Helpers.safeEquals(type, BrirotoConstants.TAG_IMAGE_TYPE_LOGO())) {
                branding.setLogoPath(path);
            } else if (Helpers.safeEquals(type, BrirotoConstants.TAG_IMAGE_TYPE_AVATAR())) {
                branding.setAvatarPath(path);
            } else if (Helpers.safeEquals(type, BrirotoConstants.TAG_IMAGE_TYPE_AD())) {
                branding.setAdPath(path);
            }
        }

        fireEvent(8192, type);
    }

    private void onBrandingSaved(GPrimitive response, GPremiumInvite invite) {
        fireEvent(2048, null);
    }

    /**
     * Builds an invite from branding alone: membership false, with id and branding set and no
     * owner, name, expiry or members. The pending marker is removed only after the invite is in
     * both containers.
     */
    private void addNonMemberInvite(GPrimitive brandObject, long id) {
        GPremiumInvitePrivate premiumInvite = new PremiumInviteImpl();
        premiumInvite.setBriroto(m_briroto);
        premiumInvite.setIsMember(false);
        premiumInvite.setId(id);
        premiumInvite.updateBranding(brandObject);
        m_premiumInvites.addElement(premiumInvite);
        m_invitesById.put(id, premiumInvite);
        m_pendingFetches.remove(id);
        fireEvent(16384, premiumInvite);
    }

    private void clearPendingFetch(long id) {
        m_pendingFetches.remove(id);
        // The failed id is the payload of event 32768, so callers waiting on
        // findOrFetchPremiumInvite can match it.
        fireEvent(32768, id);
    }

    /**
     * Every manager event goes through eventsOccurred with first type 33, so listeners tell the
     * operations apart by the second type alone.
     */
    private void fireEvent(int type, Object object) {
        eventsOccurred(m_briroto, 33, type, object);
    }

    @Override
    public boolean addListener(GEventListener listener) {
        return m_commonSink.addListener(listener);
    }

    @Override
    public void associateContext(long type, Object context) {
        m_commonSink.associateContext(type, context);
    }

    @Override
    public void changeInviteName(GPremiumInvite invite) {
        String userId = m_briroto.getUserManager().getSelf().getId();
        ChangeNameCallback callback = new ChangeNameCallback(Helpers.wrapThis(this));
        InviteNameRequest job = new InviteNameRequest(callback, invite, userId);
        m_briroto.getServerPost().invokeEndpoint(job, true);
    }

    @Override
    public void clearContext(long type) {
        m_commonSink.clearContext(type);
    }

    @Override
    public void confirmInvite(String inviteId, String code) {
        ConfirmInviteCallback callback = new ConfirmInviteCallback(Helpers.wrapThis(this), inviteId);
        ConfirmInviteRequest job = new ConfirmInviteRequest(callback, inviteId, code);
        m_briroto.getServerPost().invokeEndpoint(job, true);
    }

    @Override
    public void createPremiumInvite(String receipt, String signature, String application, String storeId, String product, String code) {
        String userId = m_briroto.getUserManager().getSelf().getId();
        CreateInviteCallback callback = new CreateInviteCallback(Helpers.wrapThis(this));
        PremiumInviteRequest job = new PremiumInviteRequest(callback, receipt, signature, application, storeId, userId, product, code);
        m_briroto.getServerPost().invokeEndpoint(job, true);
    }

    @Override
    public void deriveContext(GEventSink source) {
        m_commonSink.deriveContext(source);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type0, int type1, Object object) {
        // Forwards to the common sink with this manager as the event source.
        m_commonSink.eventsOccurred(Helpers.wrapThis(this), briroto, type0, type1, object);
    }

    @Override
    public GPremiumInvite findOrFetchPremiumInvite(long id) {
        // the invite is cached once fetched, so return it if it's available
        GPremiumInvite cachedInvite = findPremiumInviteById(id);
        if (null != cachedInvite) {
            return cachedInvite;
        }

        // mark the fetch as pending; cleared when the response arrives
        if (null != m_pendingFetches.get(id)) {
            return null;
        }
        m_pendingFetches.put(id, 1L);

        // issue the request for the fetched invite
        FetchInviteCallback callback = new FetchInviteCallback(Helpers.wrapThis(this), id);
        BrandingRequest endpoint = new BrandingRequest(callback, id);
        m_briroto.getServerPost().invokeEndpoint(endpoint, true);

        return null;
    }

    @Override
    public GPremiumInvite findPremiumInviteById(long id) {
        return m_invitesById.get(id);
    }

    @Override
    public void generateInvite(GPremiumInvite invite) {
        String userId = m_briroto.getUserManager().getSelf().getId();
        GenerateInviteCallback callback = new GenerateInviteCallback(Helpers.wrapThis(this));
        GenerateInviteRequest job = new GenerateInviteRequest(callback, invite, userId);
        m_briroto.getServerPost().invokeEndpoint(job, true);
    }

    @Override
    public Object getContext(long type) {
        return m_commonSink.getContext(type);
    }

    @Override
    public Enumeration<Long> getContextKeys() {
        return m_commonSink.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners() {
        return m_commonSink.getListeners();
    }

    @Override
    public GArray<GPremiumInvite> getPremiumInvites() {
        return m_premiumInvites;
    }

    @Override
    public boolean hasContext(long type) {
        return m_commonSink.hasContext(type);
    }

    @Override
    public boolean isPremiumShareMember() {
        for (GPremiumInvite invite : m_premiumInvites) {
            if (invite.isMember()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void refreshPremiumInviteById(long id) {
        String userId = m_briroto.getUserManager().getSelf().getId();
        RefreshInviteCallback callback = new RefreshInviteCallback(Helpers.wrapThis(this));
        PremiumInviteEndpoint job = new PremiumInviteEndpoint(callback, id, userId);
        m_briroto.getServerPost().invokeEndpoint(job, true);
    }

    @Override
    public boolean removeListener(GEventListener listener) {
        return m_commonSink.removeListener(listener);
    }

    @Override
    public void removeMember(GPremiumInvite invite, String userId) {
        String ownerId = m_briroto.getUserManager().getSelf().getId();
        RemoveMemberCallback callback = new RemoveMemberCallback(Helpers.wrapThis(this), invite, userId);
        PremiumMemberRequest job = new PremiumMemberRequest(callback, invite, ownerId, userId);
        m_briroto.getServerPost().invokeEndpoint(job, true);
    }

    @Override
    public void saveBranding(GPremiumInvite invite) {
        String userId = m_briroto.getUserManager().getSelf().getId();
        SaveBrandingCallback callback = new SaveBrandingCallback(Helpers.wrapThis(this), invite);
        PremiumBrandingRequest job = new PremiumBrandingRequest(callback, invite, userId);
        m_briroto.getServerPost().invokeEndpoint(job, true);
    }

    @Override
    public void saveImage(GPremiumInvite invite, String data, String fileName, String type) {
        String userId = m_briroto.getUserManager().getSelf().getId();
        SaveImageCallback callback = new SaveImageCallback(Helpers.wrapThis(this), invite, type);
        SaveImageRequest job = new SaveImageRequest(callback, invite, userId, data, fileName, type);
        m_briroto.getServerPost().invokeEndpoint(job, true);
    }

    /**
     * When premium invites are disabled m_briroto stays null, so every request method here depends
     * on start having run with the feature enabled.
     */
    @Override
    public void start(GBrirotoPrivate briroto) {
        // With the feature disabled, start returns before storing briroto. No invites are loaded,
        // and m_briroto remains null.
        if (!briroto.getConfigPrivate().isPremiumInvitesEnabled()) {
            return;
        }

        m_briroto = briroto;
        requestInvites();
    }

    @Override
    public void stop() {
        // A manager that was never started, or that was started with the feature disabled, has
        // nothing to detach. Otherwise stop drops the reference and all listeners, but the cached
        // invites stay in the containers.
        if (null == m_briroto) {
            return;
        }

        m_briroto = null;
        m_commonSink.removeAllListeners();
    }

    /**
     * Set only by start and cleared by stop; every request method and response handler
     * dereferences it.
     */
    private GBrirotoPrivate m_briroto;
    private CommonSink      m_commonSink;

    // invites
    private GVector<GPremiumInvite> m_premiumInvites;
    private GHashtable<Long, GPremiumInvite> m_invitesById;
    /**
     * Keys are invite ids with a branding fetch in flight. A key is added by
     * findOrFetchPremiumInvite and removed by addNonMemberInvite on success or by
     * clearPendingFetch on failure.
     */
    private GHashtable<Long, Long> m_pendingFetches;
}
