/*
 * Keeps a user's favorite tickets and one draft ticket, synchronized through a queue of add,
 * remove and move operations. Each local change reserves or reuses a tag, becomes an operation
 * with a rising op_index, is applied to the blob's favorites array, is posted with the blob and
 * its version when the service is set, and is saved to the synced file. `updateFavorites` accepts
 * a newer blob, its version and an applied-operation count, and replays the unconfirmed operations
 * onto it, renumbering locally created tags. The ticket list callers see is always reparsed from
 * the blob. `load(contextHolder, userId)` must run before any other access, and `start` must
 * supply the service before consent checks, posting or events.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

///////////////////////////////////////////////////////////////////////////
// Class FavoritesManager
///////////////////////////////////////////////////////////////////////////
class FavoritesManager
        implements GFavoritesManagerPrivate {
    ///////////////////////////////////////////////////////////////////////
    // Constructors and Finalizer
    ///////////////////////////////////////////////////////////////////////

    /**
     * Class constructor.
     */
    public FavoritesManager() {
        // Initialize members
        mEvents = new CommonSink(Helpers.staticString("FavoritesManager"));

        // Initialize operation index
        mOperationIndex = 0;
    }

    /**
     * Deletes the synced favorites file.
     */
    public static void deleteSyncedFile(GDirectory directory, String userId) {
        // Static, so it needs no loaded manager; only the synced file is deleted, not the legacy
        // one.
        String filename = FileStorageUnit.buildFileName(userId, Helpers.staticString(STR_FILE_FAVS2_SYNCED));
        directory.deleteFile(filename);
    }

    ///////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////

    /**
     * Processes an operation and persists the results.
     */
    private void applyOperation(GPrimitive operation) {
        // The operation is queued before `syncOperations` so it is included in the post, and
        // `save` runs last so the persisted blob and queue both contain it.
        mOperations.put(operation);
        applyToFavorites(mBlob, operation);
        syncOperations();
        save();
    }

    /**
     * Removes a single favorite at the specified index.
     */
    private boolean removeFavoriteAt(int index) {
        // `getTagAt` returns -1 when there is no entry or the entry carries no tag; then nothing
        // is queued and false tells the caller to skip notification.
        long tag = getTagAt(index);
        if (tag < 0) {
            return false;
        }
        applyOperation(removeOperation(tag));
        return true;
    }

    /**
     * Extracts a ticket from a GPrimitive.
     */
    private static GTicketPrivate parseTicket(GPrimitive data) {
        // Reads exactly the keys `encodeTicket` writes; destination, invites and each invite's
        // request ticket are optional, and request tickets are parsed recursively.
        String NAME = Helpers.staticString("name");
        TicketImpl ticket = new TicketImpl(false);

        ticket.setDuration(data.getLong(Helpers.staticString("duration")));
        ticket.setMessage(data.getString(Helpers.staticString("message")));

        ticket.setName(data.getString(NAME));

        GPrimitive dest = data.get(Helpers.staticString("destination"));
        if (null != dest) {
            ticket.setDestination(new PlaceImpl(dest.getDouble(Helpers.staticString("lat")), dest.getDouble(Helpers.staticString("lng")), dest.getString(NAME)));
        }

        GPrimitive invites = data.get(Helpers.staticString("invites"));
        if (null != invites) {
            String TYPE = Helpers.staticString("type");
            String SUBTYPE = Helpers.staticString("subtype");
            String ADDRESS = Helpers.staticString("address");
            String VISIBILITY = Helpers.staticString("visibility");
            String REFERENCE = Helpers.staticString("reference");
            String REQUEST = Helpers.staticString("request");
            String PREMIUM_INVITE_ID = Helpers.staticString("premium_invite_id");
            int len = invites.size();
            for (int inviteIndex = 0; inviteIndex < len; inviteIndex++) {
                GPrimitive inviteData = invites.get(inviteIndex);

                InviteImpl invite = new InviteImpl();
                // Invite types are stored as strings and mapped back through
                // `InviteImpl.stringToType`.
                invite.setType(InviteImpl.stringToType(inviteData.getString(TYPE)));
                invite.setSubtype(inviteData.getString(SUBTYPE));
                invite.setName(inviteData.getString(NAME));
                invite.setAddress(inviteData.getString(ADDRESS));
                invite.setVisible(inviteData.getBool(VISIBILITY));
                invite.setReference(inviteData.getString(REFERENCE));
                invite.setPremiumInviteId(inviteData.getLong(PREMIUM_INVITE_ID));

                GPrimitive requestTicket = inviteData.get(REQUEST);
                if (null != requestTicket) {
                    invite.setRequestTicket(parseTicket(requestTicket));
                }

                ticket.addInviteCore(invite);
            }
        }
        return ticket;
    }

    /**
     * Verifies that the favorites blob exists and has all necessary members.
     */
    private void ensureFavoritesBlob() {
        // Parts are created only when missing, so existing data is kept; `next_tag` starts at 1,
        // which keeps every real tag apart from the -1 that `getTagAt` uses for no tag.
        if (null == mBlob) {
            mBlob = new Primitive(2);
        }
        String FAVS = Helpers.staticString("favorites");
        if (!mBlob.hasKey(FAVS)) {
            GPrimitive favsArray = new Primitive(1);
            mBlob.put(FAVS, favsArray);
        }
        String NEXT_TAG = Helpers.staticString("next_tag");
        if (!mBlob.hasKey(NEXT_TAG)) {
            mBlob.put(NEXT_TAG, 1L);
        }
    }

    /**
     * Loads up the favorites from the saved blob.
     */
    private void loadFavorites() {
        // A new vector is built on each call, so a reference returned by an earlier `getFavorites`
        // keeps the old list and does not see later changes.
        mFavorites = new GVector<GTicket>();

        // Get the actual stored favorites
        ensureFavoritesBlob();
        String FAVORITES = Helpers.staticString("favorites");
        GPrimitive data = mBlob.get(FAVORITES);
        int len = data.size();
        for (int favIndex = 0; favIndex < len; favIndex++) {
            GTicketPrivate ticket = parseTicket(data.get(favIndex));
            mFavorites.addElement(ticket);
        }
    }

    /**
     * Migrates the legacy format to use the synced approach.
     */
    private void migrateLegacy() {
        // Load up the legacy file
        GPrimitive legacy = mLegacy.load();
        // Without a legacy file there is nothing to migrate.
        if (null == legacy) {
            return;
        }

        // Check for the draft
        String DRAFT = Helpers.staticString("dr");
        // The legacy format uses the keys "dr" and "favs" and is decoded with `TicketImpl.decode`,
        // unlike the synced format, which goes through `parseTicket`.
        GPrimitive draft = legacy.get(DRAFT);
        if (null != draft) {
            TicketImpl ticket = new TicketImpl(false);
            ticket.decode(draft, null);
            mDraft = ticket;
        }

        // Check for existing favorites
        String FAVORITES = Helpers.staticString("favs");
        GPrimitive data = legacy.get(FAVORITES);
        if (null == data) {
            return;
        }

        // Turn each legacy favorite into a synced add operation, last one first
        ensureFavoritesBlob();
        long nextTag = mBlob.getLong(Helpers.staticString("next_tag"));
        // Iterates from the last entry because every add inserts at index 0: legacy [A,B,C]
        // becomes adds of C (tag n), B (n+1) and A (n+2), leaving the list as [A,B,C] in its
        // original order.
        for (int favIndex = data.size() - 1; favIndex >= 0; --favIndex) {
            // Pull out the favorite
            GPrimitive favData = data.get(favIndex);
            TicketImpl ticket = new TicketImpl(false);
            ticket.decode(favData, null);

            // Add the local operation
            GPrimitive operation = addOperation(nextTag++, encodeTicket(ticket));

            // Apply it
            mOperations.put(operation);
            // Applied directly rather than through `applyOperation`, so syncing happens once after
            // the loop; saving is left to `load()`, which saves after migration.
            applyToFavorites(mBlob, operation);
        }

        // Store the new next tag
        mBlob.put(Helpers.staticString("next_tag"), nextTag);

        // Rebuild the favorites and push the pending operations
        syncOperations();
    }

    /**
     * Ensures the current operations are built to the last refresh, and pushes any unposted operations
     */
    private void syncOperations() {
        // Pull favorites from blob
        loadFavorites();

        // Check if we have any operations
        if ((null == mOperations) || (0 == mOperations.size())) {
            // Nothing is pending, so after the favorites are rebuilt there is nothing to post.
            return;
        }

        // Posting needs the service, so pending operations stay queued until start()
        if (null == mBriroto) {
            return;
        }

        // If we do, make sure we push those to the server on a new connection
        long lastIndex = mOperations.get(mOperations.size() - 1).getLong(Helpers.staticString("op_index"));
        // Operations are appended in creation order, so the last one holds the highest op_index;
        // `rebaseOperations` later drops queued operations whose op_index is at or below the
        // applied count it receives.
        UpdateFavoritesEndpoint updateRequest = new UpdateFavoritesEndpoint(mBriroto, mBlob.clone(), mBlobVersion, lastIndex);
        mBriroto.getServerPost().invokeEndpoint(updateRequest, false, true);
    }

    /**
     * Sends the favs updated event.
     */
    private void notifyFavoritesChanged() {
        // Without a service no event is raised, though the change is still saved.
        if (null != mBriroto) {
            // Raise the appropriate event
            CardEventDispatcher.dispatch(mBriroto, Helpers.wrapThis(this), 18, 1, null);
        }
    }

    /**
     * Stores the current state.
     */
    private void save() {
        // Build blob to persist state
        GPrimitive blob = new Primitive(2);
        // Each part is written only when present; `load()` reads blob, blob_version, operations,
        // next_operation and draft back when the synced file exists.
        if (null != mBlob) {
            blob.put(Helpers.staticString("blob"), mBlob);
            blob.put(Helpers.staticString("blob_version"), mBlobVersion);
        }
        if (null != mOperations) {
            blob.put(Helpers.staticString("operations"), mOperations);
            blob.put(Helpers.staticString("next_operation"), mOperationIndex);
        }
        if (null != mDraft) {
            // The draft is stored with `encodeTicket`, the same format that `load()` reads back
            // with `parseTicket`.
            GPrimitive draft = encodeTicket((GTicketPrivate) mDraft);
            blob.put(Helpers.staticString("draft"), draft);
        }

        // Store blob
        mSynced.save(blob);
    }

    ///////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////

    /**
     * @inheritDoc
     */
    @Override
    public void addFavorite(GTicket ticket) {
        // Validate parameters
        if (null == ticket) {
            return;
        }

        // Make sure we've been loaded
        if (null == mFavorites) {
            // Lazy first load; it reads through the storage units opened by `load(contextHolder,
            // userId)`.
            load();
        }

        // Check Consent, we will only add a Favorite if we have a Consent
        if (!mBriroto.getConsentManager().hasConsent()) {
            // The consent manager comes from the service set by `start`.
            return;
        }

        // Yay, we got a favorite
        long nextTag = mBlob.getLong(Helpers.staticString("next_tag"));
        mBlob.put(Helpers.staticString("next_tag"), nextTag + 1);
        GPrimitive operation = addOperation(nextTag, encodeTicket((GTicketPrivate) ticket));
        applyOperation(operation);
        notifyFavoritesChanged();
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean addListener(GEventListener listener) {
        return mEvents.addListener(listener);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void associateContext(long who, Object val) {
        mEvents.associateContext(who, val);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void checkFavoritesVersion(String checkVersion) {
        // Make sure we load up the data if we haven't already
        if (null == mFavorites) {
            load();
        }

        // If we don't match do a refresh
        if (!Helpers.safeEquals(checkVersion, mBlobVersion)) {
            // Only a version mismatch triggers the version request; local state is not changed
            // here.
            mBriroto.getServerPost().invokeEndpoint(new FavoritesVersionRequest(mBriroto), false, true);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void clearContext(long who) {
        mEvents.clearContext(who);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void deriveContext(GEventSink sink) {
        mEvents.deriveContext(sink);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object object) {
        mEvents.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, object);
    }

    /**
     * @inheritDoc
     */
    @Override
    public GTicket findMatch(GTicket ticket) {
        // Validate parameters
        if (null == ticket) {
            return null;
        }

        // Make sure we've been loaded
        if (null == mFavorites) {
            load();
        }

        // Now go over our favorites
        int len = mFavorites.length();
        // The first match in list order is returned, which for duplicates is the one nearest the
        // front.
        for (int i = 0; i < len; ++i) {
            GTicket favorite = mFavorites.elementAt(i);
            if (favorite.isEqual(ticket)) {
                return favorite;
            }
        }

        // Couldn't find one, return null
        return null;
    }

    /**
     * @inheritDoc
     */
    @Override
    public Object getContext(long who) {
        return mEvents.getContext(who);
    }

    /**
     * @inheritDoc
     */
    @Override
    public Enumeration<Long> getContextKeys() {
        return mEvents.getContextKeys();
    }

    /**
     * @inheritDoc
     */
    @Override
    public GTicket getDraft() {
        if (null == mFavorites) {
            // Loading first ensures a draft saved in the synced file has been restored.
            load();
        }
        return mDraft;
    }

    /**
     * @inheritDoc
     */
    @Override
    public GArray<GTicket> getFavorites() {
        if (null == mFavorites) {
            load();
        }
        // This is the internal vector, replaced whenever `syncOperations` runs.
        return mFavorites;
    }

    /**
     * @inheritDoc
     */
    @Override
    public GArray<GEventListener> getListeners() {
        return mEvents.getListeners();
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean hasContext(long who) {
        return mEvents.hasContext(who);
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean hasFavorite(GTicket ticket) {
        return (null != findMatch(ticket));
    }

    /**
     * @inheritDoc
     */
    @Override
    public void load(GContextHolder contextHolder, String userId) {
        // Store the context holder, user id, and setup storage units
        mContextHolder = contextHolder;
        mUserId = userId;
        String SYNCED = Helpers.staticString(STR_FILE_FAVS2_SYNCED);
        // The storage units are only opened here; nothing is read until the first lazy `load()`.
        mSynced.open(mContextHolder, mUserId, null, SYNCED);
        String FILE = Helpers.staticString(STR_FILE_FAVS2);
        // The legacy unit is opened so `load()` can migrate it or remove it.
        mLegacy.open(mContextHolder, mUserId, null, FILE);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void moveFavorite(int oldIndex, int newIndex) {
        // Make sure we've been loaded
        if (null == mFavorites) {
            load();
        }

        // Does it make sense?
        int len = mFavorites.length();
        // Nothing is queued when there is too little to reorder, either index is at or beyond the
        // end, or the indices are equal.
        if ((len < 2) || (oldIndex >= len) || (newIndex >= len) || (oldIndex == newIndex)) {
            return;
        }

        // Yup, proceed with the move
        long tag = getTagAt(oldIndex);
        if (tag < 0) {
            return;
        }
        // Moves are recorded by tag rather than by index, so replaying the operation after a
        // rebase still finds the same favorite even if its position has shifted.
        applyOperation(moveOperation(tag, newIndex));

        // Notify that we've changed
        notifyFavoritesChanged();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void removeFavorite(int index) {
        // Make sure we've been loaded
        if (null == mFavorites) {
            load();
        }

        // Do it
        if (index >= mFavorites.length()) {
            // Indices at or beyond the end are ignored.
            return;
        }
        if (removeFavoriteAt(index)) {
            notifyFavoritesChanged();
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean removeListener(GEventListener listener) {
        return mEvents.removeListener(listener);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void removeFavorite(GTicket ticket) {
        // Validate parameters
        if (null == ticket) {
            return;
        }

        // Make sure we've been loaded
        if (null == mFavorites) {
            load();
        }

        // Now go over our favorites
        boolean removed = false;
        // Walks backwards so removing entry i does not shift the entries still to be visited; each
        // removal is its own operation, saved and posted, with one notification at the end.
        for (int i = mFavorites.size() - 1; i >= 0; i--) {
            GTicket favorite = mFavorites.elementAt(i);
            if (favorite.isEqual(ticket)) {
                removed |= removeFavoriteAt(i);
            }
        }
        if (removed) {
            notifyFavoritesChanged();
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setDraft(GTicket draft) {
        if (null == mFavorites) {
            load();
        }
        // The draft is never turned into an operation; it is only persisted locally.
        mDraft = draft;
        save();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void start(GBriroto briroto) {
        mBriroto = (GBrirotoPrivate) briroto;
        if (null != mFavorites) {
            // Operations queued while there was no service are posted now, but only if favorites
            // were already loaded; otherwise the first lazy load posts them.
            syncOperations();
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void stop() {
        // After this, `syncOperations` keeps operations queued because the service is cleared.
        mSynced.stop();
        mLegacy.stop();
        mBriroto = null;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void updateFavorite(GTicket oldTicket, int pos) {
        // Validate parameters
        if (null == oldTicket) {
            return;
        }

        // Make sure we've been loaded
        if (null == mFavorites) {
            load();
        }

        // Only update favorites when consent has been given
        if (!mBriroto.getConsentManager().hasConsent()) {
            return;
        }

        // Add new favorite
        long tag = mBlob.getLong(Helpers.staticString("next_tag"));
        mBlob.put(Helpers.staticString("next_tag"), tag + 1);
        GPrimitive addOp = addOperation(tag, encodeTicket((GTicketPrivate) oldTicket));
        applyOperation(addOp);

        // Now move it
        GPrimitive moveOp = moveOperation(tag, pos);
        applyOperation(moveOp);

        // Remove the old one
        removeFavoriteAt(pos + 1);
        notifyFavoritesChanged();
    }

    ///////////////////////////////////////////////////////////////////////
    // Public GFavoritesManagerPrivate Methods
    ///////////////////////////////////////////////////////////////////////

    @Override
    public void updateFavorites(GPrimitive blob, String blobVersion, long appliedOperations) {
        // Handle the rebase
        rebaseOperations(blob, blobVersion, appliedOperations);
        syncOperations();
        save();

        // Notify that we've changed
        notifyFavoritesChanged();
    }

    ///////////////////////////////////////////////////////////////////////
    // Operations
    ///////////////////////////////////////////////////////////////////////

    /**
     * Retrieves the tag at the specified index.
     */
    private long getTagAt(int index) {
        String TAG = Helpers.staticString("tag");
        GPrimitive favorites = mBlob.get(Helpers.staticString("favorites"));
        GPrimitive favorite = null != favorites ? favorites.get(index) : null;
        // Returns -1 when there is no favorites array, no entry at index, or an entry without a
        // tag.
        return ((null != favorite) && favorite.hasKey(TAG)) ? favorite.getLong(TAG) : -1;
    }

    /**
     * Constructs an add operation for the given ticket.
     */
    private GPrimitive addOperation(long tag, GPrimitive ticket) {
        GPrimitive operation = new Primitive(2);
        operation.put(Helpers.staticString("action"), Helpers.staticString("add"));
        operation.put(Helpers.staticString("tag"), tag);
        operation.put(Helpers.staticString("ticket"), ticket);
        // Every builder consumes one op_index, so indices rise strictly in creation order and
        // survive restarts through the saved next_operation.
        operation.put(Helpers.staticString("op_index"), mOperationIndex++);
        return operation;
    }

    /**
     * Constructs a remove operation for the given tag.
     */
    private GPrimitive removeOperation(long tag) {
        GPrimitive operation = new Primitive(2);
        operation.put(Helpers.staticString("action"), Helpers.staticString("remove"));
        operation.put(Helpers.staticString("tag"), tag);
        operation.put(Helpers.staticString("op_index"), mOperationIndex++);
        return operation;
    }

    /**
     * Constructs a move operation for the given tag.
     */
    private GPrimitive moveOperation(long tag, int newLoc) {
        GPrimitive operation = new Primitive(2);
        operation.put(Helpers.staticString("action"), Helpers.staticString("move"));
        operation.put(Helpers.staticString("tag"), tag);
        // The location is the target index in the list after the moved entry has been taken out.
        operation.put(Helpers.staticString("location"), newLoc);
        operation.put(Helpers.staticString("op_index"), mOperationIndex++);
        return operation;
    }

    /**
     * Applies an operation to the desired favorites array.
     */
    private static void applyToFavorites(GPrimitive blob, GPrimitive operation) {
        String action = operation.getString(Helpers.staticString("action"));
        GPrimitive favorites = blob.get(Helpers.staticString("favorites"));
        if (action.equals("add")) {
            String TICKET = Helpers.staticString("ticket");
            String TAG = Helpers.staticString("tag");
            GPrimitive ticket = operation.get(TICKET);
            // The tag is copied into the stored ticket so later remove and move operations, and
            // `getTagAt`, can find it.
            ticket.put(TAG, operation.getLong(TAG));
            // New favorites always go to the front.
            favorites.insert(0, ticket);
        } else if (action.equals("remove")) {
            String TAG = Helpers.staticString("tag");
            long tag = operation.getLong(TAG);
            int len = favorites.size();
            for (int favIndex = 0; favIndex < len; favIndex++) {
                // Only the first entry with the tag is removed; an unknown tag leaves the list
                // unchanged.
                if (tag == favorites.get(favIndex).getLong(TAG)) {
                    favorites.remove(favIndex);
                    break;
                }
            }
        } else if (action.equals("move")) {
            String TAG = Helpers.staticString("tag");
            long tag = operation.getLong(TAG);
            String LOCATION = Helpers.staticString("location");
            int len = favorites.size();
            for (int favIndex = 0; favIndex < len; favIndex++) {
                GPrimitive favorite = favorites.get(favIndex);
                if (tag == favorite.getLong(TAG)) {
                    // Remove then insert: moving A of [A,B,C] to location 2 gives [B,C], then
                    // [B,C,A].
                    favorites.remove(favIndex);
                    int newLoc = (int) operation.getLong(LOCATION);
                    favorites.insert(newLoc, favorite);
                    break;
                }
            }
        }
    }

    /**
     * Rebases the proposed blob to merge in any local operations.
     */
    private void rebaseOperations(GPrimitive blob, String blobVersion, long appliedOperations) {
        String TAG = Helpers.staticString("tag");
        String NEXT_TAG = Helpers.staticString("next_tag");
        String OP_INDEX = Helpers.staticString("op_index");
        String ACTION = Helpers.staticString("action");

        // Figure out the new next_tag
        long newNextTag = blob.getLong(NEXT_TAG);
        long oldNextTag = newNextTag;
        long oldAddTag = -1;

        // Now replay operations for the final
        GPrimitive newOps = new Primitive(1);
        for (int opIndex = 0; opIndex < mOperations.size(); opIndex++) {
            GPrimitive operation = mOperations.get(opIndex);

            // Pull operation index
            long opIdx = operation.getLong(OP_INDEX);

            // Skip operations already applied
            if (opIdx <= appliedOperations) {
                continue;
            }

            // Do we need to reassign tags?
            long tag = operation.getLong(TAG);
            // The first pending add marks where locally created tags begin.
            if ((oldAddTag < 0) && operation.getString(ACTION).equals("add")) {
                oldAddTag = tag;
            }

            // Does it look like it's from the version we fetched?
            if ((oldAddTag >= 0) && (tag >= oldAddTag)) {
                // Oops, need to reassign
                long newTag = (tag - oldAddTag) + oldNextTag;
                if (newTag >= newNextTag) {
                    newNextTag = newTag + 1;
                }
                // The queued operation itself is updated, so later posts carry the renumbered tag.
                operation.put(TAG, newTag);
            }

            // Keep applying
            newOps.put(operation);
            applyToFavorites(blob, operation);
        }

        // Save the new operations and next tag
        mOperations = newOps;
        // The server blob, with the pending operations replayed on it, replaces the local blob.
        mBlob = blob;
        mBlob.put(NEXT_TAG, newNextTag);

        // Store blob version
        mBlobVersion = blobVersion;
    }

    ///////////////////////////////////////////////////////////////////////
    // Encoding/Parsing
    ///////////////////////////////////////////////////////////////////////
    private static GPrimitive encodeTicket(GTicketPrivate ticket) {
        String NAME = Helpers.staticString("name");

        GPrimitive data = new Primitive(2);
        // Duration is always written; the other ticket fields and the invites key are written only
        // when present.
        data.put(Helpers.staticString("duration"), ticket.getDuration());

        String message = ticket.getMessage();
        if (null != message) {
            data.put(Helpers.staticString("message"), message);
        }

        String name = ticket.getName();
        if (null != name) {
            data.put(NAME, name);
        }

        GPlacePrivate dest = (GPlacePrivate) ticket.getDestination();
        if (null != dest) {
            GPrimitive place = new Primitive(2);
            place.put(Helpers.staticString("lat"), dest.getLatitude());
            place.put(Helpers.staticString("lng"), dest.getLongitude());
            name = dest.getName();
            if (null != name) {
                place.put(NAME, name);
            }
            data.put(Helpers.staticString("destination"), place);
        }

        GArray<GInvite> invites = ticket.getInvites();
        int len = invites.length();
        if (len > 0) {
            String TYPE = Helpers.staticString("type");
            String SUBTYPE = Helpers.staticString("subtype");
            String ADDRESS = Helpers.staticString("address");
            String VISIBILITY = Helpers.staticString("visibility");
            String REFERENCE = Helpers.staticString("reference");
            String REQUEST = Helpers.staticString("request");
            String PREMIUM_INVITE_ID = Helpers.staticString("premium_invite_id");

            GPrimitive invitesData = new Primitive(1);
            for (int inviteIndex = 0; inviteIndex < len; inviteIndex++) {
                GInvitePrivate invite = (GInvitePrivate) invites.at(inviteIndex);

                GPrimitive inviteData = new Primitive(2);
                inviteData.put(TYPE, InviteImpl.typeToString(invite.getType()));

                String subtype = invite.getSubtype();
                if (null != subtype) {
                    inviteData.put(SUBTYPE, subtype);
                }

                String inviteName = invite.getName();
                if (null != inviteName) {
                    inviteData.put(NAME, inviteName);
                }

                String address = invite.getAddress();
                if (null != address) {
                    inviteData.put(ADDRESS, address);
                }

                inviteData.put(VISIBILITY, invite.isVisible());

                String reference = invite.getReference();
                if (null != reference) {
                    inviteData.put(REFERENCE, reference);
                }

                GTicketPrivate requestTicket = (GTicketPrivate) invite.getRequestTicket();
                if (null != requestTicket) {
                    inviteData.put(REQUEST, encodeTicket(requestTicket));
                }

                long premiumInviteId = invite.getPremiumInviteId();
                // A premium invite id of zero is left out of the stored invite.
                if (0 != premiumInviteId) {
                    inviteData.put(PREMIUM_INVITE_ID, invite.getPremiumInviteId());
                }

                invitesData.put(inviteData);
            }
            data.put(Helpers.staticString("invites"), invitesData);
        }
        return data;
    }

    ///////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////
    private void load() {
        // Track whether the legacy file was migrated
        boolean legacyLoaded = false;

        // Check the synced storage
        if (mSynced.exists()) {
            // Migrated legacy => Synced, remove old file
            if (mLegacy.exists()) {
                // A synced file means migration already happened, so any leftover legacy file is
                // deleted.
                mLegacy.remove();
            }

            // Load up the synced file
            GPrimitive blob = mSynced.load();
            mBlob = blob.get(Helpers.staticString("blob"));
            mBlobVersion = blob.getString(Helpers.staticString("blob_version"));
            mOperations = blob.get(Helpers.staticString("operations"));
            // Restoring the counter keeps op indices rising across restarts, which the
            // applied-count check in `rebaseOperations` relies on.
            mOperationIndex = blob.getLong(Helpers.staticString("next_operation"));

            GPrimitive draft = blob.get(Helpers.staticString("draft"));
            if (null != draft) {
                mDraft = parseTicket(draft);
            }
        } else {
            // Go ahead and initialize the operations array
            mOperations = new Primitive(1);

            // We need to migrate the legacy state
            if (mLegacy.exists()) {
                migrateLegacy();
                legacyLoaded = true;
            }
        }

        // Persist the migrated state
        if (legacyLoaded) {
            // Saving after migration creates the synced file, so the next load takes the synced
            // branch.
            save();
        }

        // Convert any synced blob and operation list to favorites list
        syncOperations();
    }

    ///////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////
    private GBrirotoPrivate mBriroto;
    private GContextHolder mContextHolder;
    private String mUserId;

    /**
     * Current-format file holding blob, version, queue, counter and draft.
     */
    private FileStorageUnit mSynced = new FileStorageUnit();
    /**
     * Older file, read only for migration and deleted once the synced file exists.
     */
    private FileStorageUnit mLegacy = new FileStorageUnit();
    private CommonSink mEvents;

    /**
     * Blob with the favorites array and `next_tag`, with all queued operations already applied.
     */
    private GPrimitive mBlob;
    /**
     * Version of the last server blob rebased onto, compared in `checkFavoritesVersion` and sent
     * with each update.
     */
    private String mBlobVersion;
    /**
     * Operations not yet confirmed as applied, kept in op_index order.
     */
    private GPrimitive mOperations;
    /**
     * Next op_index to hand out.
     */
    private long mOperationIndex;

    /**
     * Null until the first lazy load; every public accessor checks it to decide whether to load.
     */
    private GVector<GTicket> mFavorites;
    private GTicket mDraft;

    ///////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////
    private static final String STR_FILE_FAVS2_SYNCED = "favorites_synced_v2";
    /**
     * File names passed to the storage units together with the user id; the first is the synced
     * file, this one the legacy file.
     */
    private static final String STR_FILE_FAVS2 = "favorites_v2";
}
