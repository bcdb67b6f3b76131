/*
 * Keeps the client's groups, its owned premium tags, image paths and defined routes, and issues
 * the server requests that fill and change them. start() captures the shared server post, opens
 * group and route storage, adds a default group at the front of the group list, loads stored group
 * ids and asks the server for owned tags; stop() detaches every group and drops the references.
 * Each request carries a static callback class holding the manager, and its success or error path
 * calls a private apply or handle method that updates state and fires an event through the shared
 * sink. Tracking is reference counted per group, and sync status combines a local flag, set once
 * every non-default group reaches state 4, with a server flag.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDefinedRoute;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroup;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class GroupManagerImpl implements GGroupManagerPrivate {
    /**
     * Holds listeners and per-id contexts; every manager-level event is dispatched through it with
     * this manager as the source.
     */
    private CommonSink eventSink;

    /**
     * Set by start() and cleared by stop(); several public methods return null or 0 while it is
     * null, and groups use their own copy of it to tell whether they are still attached.
     */
    private GBrirotoPrivate briroto;

    /**
     * Groups added through addGroupInternal; after start() the default group sits at index 0,
     * which save() and finishSync() both skip.
     */
    private GVector<GGroup> groups = new GVector<GGroup>();
    /**
     * Premium tags owned by the current user, rebuilt by loadTags and appended to by
     * addPremiumGroup; they are not persisted and not part of the sync check, and deleteRoute and
     * the group-less saveRoute use the first entry.
     */
    private GVector<GGroup> ownedTags = new GVector<GGroup>();
    /**
     * Image locations from the server's tag config, rebuilt on each loadTags.
     */
    private GVector<String> imagePaths = new GVector<String>();
    /**
     * Every defined route known to the manager; loadTags rebuilds it, applyRouteUpdate replaces or
     * appends by path and removeRoute drops by name.
     */
    private GVector<GDefinedRoute> definedRoutes = new GVector<GDefinedRoute>();
    /**
     * Per-group count of tracking callers; the count after each increment or decrement is handed
     * to the group so it knows how many callers remain.
     */
    private ReferenceCounter<GGroup> trackingGroups = new ReferenceCounter<GGroup>();

    /**
     * Created in start(); compared by identity so the first tracker of it does not trigger a post,
     * and its addition skips the sync check.
     */
    private GGroupPrivate defaultGroup;
    /**
     * File store for the group list, started under the "groups_v2" name that deleteGroupFile also
     * uses.
     */
    private FileStorageUnit groupStorage = new FileStorageUnit();
    private GDefinedRouteStorage routeStorage = new DefinedRouteStorageImpl();

    /**
     * Set by finishSync once all non-default groups are loaded; nothing in this class resets it,
     * so the sync event fires at most once per instance.
     */
    private boolean localLoaded = false;
    /**
     * Set through markServerSynced, either directly in finishSync or later from the posted
     * EventDispatchTask.
     */
    private boolean serverSynced = false;
    /**
     * Cached in start() and cleared in stop(); startTracking, groupEvents and createInvite use
     * this copy while the other requests fetch the post from briroto each time.
     */
    private GServerPost serverPost;

    public GroupManagerImpl() {
        // Only the event sink is built here; storage, the default group and server requests wait
        // for start().
        eventSink = new CommonSink(Helpers.staticString("GroupManager"));
    }


    /*************************************************************************
    GGroupManager interface
     *************************************************************************/

    @Override
    public boolean addListener(GEventListener listener) {
        // This and the other listener and context methods below forward straight to the event
        // sink.
        return eventSink.addListener(listener);
    }

    /**
     * Returns null before start() or for an invalid name, and returns the existing object when a
     * group with the same normalized id is already held. Otherwise a pending placeholder is added
     * and saved, then a create job is sent; its callback applies the server state on success or
     * removes the group through handleGroupLost on error. Unlike findOrCreateGroup it sends a
     * create job rather than a view request and always persists.
     */
    @Override
    public GGroup createGroup(String members, String message, String shortener) {
        if (null == briroto) {
            return null;
        }

        // Normalize the group name -- get null back if it's invalid
        String id = InviteImpl.normalizeGroupName(members, true);
        if (null == id) {
            return null;
        }

        // See if the group already exists locally
        GGroupPrivate group = (GGroupPrivate)findGroupByGroupId(id);
        if (null != group) {
            return group;
        }

        // Create a local copy of the group
        group = new GroupImpl();
        group.setId(id);
        group.setName(id);
        // State 2 marks the group as pending; applyGroupState and applyGroupData check for it to
        // decide whether to report the first load.
        group.setState(2);

        // The group must be added before the request goes out, because addGroupInternal sets its
        // briroto reference and the reply handlers ignore groups whose reference is null.
        addGroupInternal(group, true);

        // Send of to the server to finish the job
        CreateGroupCallback callback = new CreateGroupCallback(Helpers.wrapThis(this), group);
        CreateGroupJob job = new CreateGroupJob(callback, id, message, shortener);
        briroto.getServerPost().invokeEndpoint(job, true);

        return group;
    }

    @Override
    public GGroup viewGroup(String id) {
        // Persists a newly created group (save is true), unlike the load path which passes false.
        GGroup group = findOrCreateGroup(id, true);
        return group;
    }

    @Override
    public GDefinedRouteStorage getDefinedRouteStorage() {
        return routeStorage;
    }

    @Override
    public boolean removeListener(GEventListener listener) {
        return eventSink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners() {
        return eventSink.getListeners();
    }

    @Override
    public Object getContext(long id) {
        return eventSink.getContext(id);
    }

    @Override
    public Enumeration<Long> getContextKeys() {
        return eventSink.getContextKeys();
    }

    /**
     * The getters below return the live vectors held by this manager, so callers see later changes
     * made by loadTags, applyRouteUpdate and the other mutators.
     */
    @Override
    public GArray<GGroup> getGroups() {
        return groups;
    }

    @Override
    public GArray<GGroup> getOwnedTags() {
        return ownedTags;
    }

    @Override
    public GArray<GDefinedRoute> getAllDefinedRoutes() {
        return definedRoutes;
    }

    @Override
    public GArray<String> getImagePaths() {
        return imagePaths;
    }

    @Override
    public boolean isValidGroup(String name) {
        // validateGroupName reports 0 for a valid name; any other code counts as invalid.
        return validateGroupName(name) == 0;
    }

    @Override
    public int validateGroupName(String name) {
        return InviteImpl.validateGroupName(name);
    }

    @Override
    public boolean isSynced() {
        // Both flags must be set; finishSync sets the local one and either sets the server one at
        // once or leaves it to the posted task.
        return localLoaded && serverSynced;
    }

    /**
     * Returns 0 without counting while stopped; otherwise returns the new count and passes it to
     * the group. Example: the first call for a non-default group returns 1 and asks the cached
     * server post to post after 5000; a second call returns 2 and sends nothing.
     */
    @Override
    public int startTracking(GGroup group) {
        if (briroto == null)
            return 0;

        int size = trackingGroups.increment(group);
        GGroupPrivate group_private = (GGroupPrivate) group;

        group_private.startTracking(size);

        // When the first tracker of a non-default group arrives,
        // put the server back in posting mode
        if (1 == size && group != defaultGroup) {
            GServerPost serverPost = this.serverPost;
            if (null != serverPost) {
                serverPost.doPost(5000);
            }
        }

        return size;
    }

    /**
     * Returns 0 without counting while stopped; otherwise returns the count after decrementing and
     * passes it to the group so it can react to the last caller leaving.
     */
    @Override
    public int stopTracking(GGroup group) {
        if (briroto == null)
            return 0;

        int size = trackingGroups.decrement(group);
        GGroupPrivate group_private = (GGroupPrivate) group;

        // 0 iff this was the last dependent
        group_private.stopTracking(size);

        return size;
    }

    @Override
    public void startTrackingAll() {
        int cnt = groups.size();
        for (int index = 0; index < cnt; ++index) {
            GGroup group = groups.elementAt(index);
            startTracking(group);
        }

        cnt = ownedTags.size();
        for (int index = 0; index < cnt; ++index) {
            GGroup group = ownedTags.elementAt(index);
            startTracking(group);
        }
    }

    @Override
    public void stopTrackingAll(boolean force) {
        int cnt = groups.size();
        for (int index = 0; index < cnt; ++index) {
            GGroup group = groups.elementAt(index);
            if (force) {
                while (stopTracking(group) > 0) {}
            } else {
                stopTracking(group);
            }
        }

        cnt = ownedTags.size();
        for (int index = 0; index < cnt; ++index) {
            GGroup group = ownedTags.elementAt(index);
            if (force) {
                while (stopTracking(group) > 0) {}
            } else {
                stopTracking(group);
            }
        }
    }

    @Override
    public boolean isTracking(GGroup group) {
        // A group counts as tracked while its reference count is nonzero.
        return trackingGroups.getCount(group) != 0;
    }

    @Override
    public Enumeration<GGroup> getTracking() {
        return trackingGroups.keys();
    }

    @Override
    public boolean anyActive() {
        // Checks the held group list; anyActiveTracked below checks only the groups with tracking
        // counts.
        return hasActiveGroup(groups.elements());
    }

    @Override
    public boolean anyActiveTracked() {
        return hasActiveGroup(trackingGroups.keys());
    }

    @Override
    public void associateContext(long id, Object context) {
        eventSink.associateContext(id, context);
    }

    @Override
    public void clearContext(long id) {
        eventSink.clearContext(id);
    }

    @Override
    public boolean hasContext(long id) {
        return eventSink.hasContext(id);
    }

    @Override
    public void deriveContext(GEventSink target) {
        eventSink.deriveContext(target);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra) {
        // Wraps this manager as the event source so listeners see the manager rather than the
        // sink.
        eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    /*************************************************************************
    Internal
     *************************************************************************/

    @Override
    public void start(GBrirotoPrivate briroto) {
        // Order matters here: briroto must be set before the default group is added so it gets the
        // reference, and storage must be started before load() reads from it.
        this.briroto = briroto;
        this.serverPost = this.briroto.getServerPost();
        // Start file storage
        groupStorage.start(briroto, null, Helpers.staticString("groups_v2"));
        routeStorage.start(briroto);

        // The default group is added before load(), so it lands at index 0 ahead of the stored
        // groups; it is added with save false and is excluded from the sync check.
        defaultGroup = new DefaultGroupImpl();
        addGroupInternal(defaultGroup, false);

        // Stored groups come back through findOrCreateGroup without saving, and each gets a view
        // request; the owned-tag fetch follows.
        load();
        fetchServerGroups();
    }

    /**
     * clear() detaches every group with save false, so the stored file keeps the list for the next
     * start(); it runs before briroto is cleared so the removal events still carry it.
     */
    @Override
    public void stop() {
        // Get rid of our groups
        clear();

        groupStorage.stop();
        routeStorage.stop();
        eventSink.removeAllListeners();

        serverPost = null;
        briroto = null;
    }

    @Override
    public void addGroup(GGroupPrivate group) {
        // Adds and persists; any held group whose name matches before a '{' is removed first.
        addGroupInternal(group, true);
    }

    @Override
    public void removeGroup(GGroupPrivate group) {
        // Detaches and persists, then fires the removal event.
        detachGroup(group, true);
    }

    @Override
    public void groupEvents(GGroupPrivate group) {
        // Request the group info now
        GroupEventsJob job = new GroupEventsJob(briroto, group);
        // Uses the cached server post, so calling this after stop() fails on the null field.
        serverPost.invokeEndpoint(job, true);
    }

    @Override
    public void checkServerSyncComplete() {
        // Runs the non-forced finishSync path, which marks the server synced and fires the sync
        // event synchronously once every non-default group is loaded.
        finishSync(false);
    }

    public void markServerSynced() {
        // Called by finishSync on the non-forced path and by EventDispatchTask when a forced sync
        // event is delivered.
        serverSynced = true;
    }

    @Override
    public void viewGroup(GGroupPrivate group) {
        // Success feeds the reply to applyGroupData; failure removes the group through
        // handleGroupFailure.
        ViewGroupCallback callback = new ViewGroupCallback(Helpers.wrapThis(this), group);
        ViewGroupRequest job = new ViewGroupRequest(callback, group);
        briroto.getServerPost().invokeEndpoint(job, true);
    }

    @Override
    public void createInvite(GGroupPrivate group, GInvitePrivate invite) {
        // The brand is applied to the invite before the request is built from it.
        invite.applyBrand(briroto.getBrand());
        GroupInviteCreateRequest job = new GroupInviteCreateRequest(briroto, group, invite);
        GServerPost post = serverPost;
        post.invokeEndpoint(job, true);
    }

    /**
     * Removes the group from the list and drops one tracking reference even when the group was not
     * in the list. Only an actual removal saves (if asked), detaches the group, rechecks sync and
     * fires event 9/8 with the group; removing the last pending group can therefore complete the
     * sync.
     */
    public void detachGroup(GGroupPrivate group, boolean save) {
        boolean removed = groups.removeElement(group);
        trackingGroups.decrement(group);
        if (removed) {
            if (save) {
                this.save();
            }
            // Clearing the briroto reference marks the group as deleted. applyGroupData and
            // applyGroupState check for this and ignore server replies that arrive after removal.
            group.setBriroto(null);
            checkServerSyncComplete();
            eventsOccurred(briroto, 9, 8, group);
        }
    }

    /*************************************************************************
    Internal API
     *************************************************************************/

    private void clear() {
        // Counts are cleared first, then index 0 is detached repeatedly; each detach removes that
        // element, so the loop ends with an empty list and no file write.
        trackingGroups.clearCounts();
        while (groups.size() > 0) {
            detachGroup((GGroupPrivate)groups.elementAt(0), false);
        }
    }

    private void fetchServerGroups() {
        // Success hands the reply to loadTags; failure fires event 2048.
        LoadTagsCallback callback = new LoadTagsCallback(Helpers.wrapThis(this));
        GroupsFetchRequest request = new GroupsFetchRequest(callback);
        briroto.getServerPost().invokeEndpoint(request, true);
    }

    private void save() {
        // With only the default group held the file gets an empty "groups" array; with no groups
        // at all the key is left out. Example: groups [default, A, B] store two items, A then B,
        // each encoded into its own map.
        GPrimitive root = new Primitive(2);
        int cnt = groups.length();
        if (cnt > 0) {
            GPrimitive array = new Primitive(1);
            // Index 0 holds the default group, which is not persisted
            for (int ii = 1; ii < cnt; ++ii) {
                GPersistable group = (GGroupPrivate)groups.elementAt(ii);
                Primitive item = new Primitive(2);
                group.encode(item, 0);
                array.put(item);
            }
            root.put(Helpers.staticString("groups"), array);
        }

        groupStorage.save(root);
    }

    private void load() {
        // A null root, such as when nothing was stored, leaves the list as it is.
        GPrimitive root = groupStorage.load();
        if (null == root) {
            return;
        }

        GPrimitive array = root.get(Helpers.staticString("groups"));
        if (null != array) {
            int size = array.size();
            for (int ii = 0; ii < size; ++ii) {
                GPrimitive item = array.get(ii);
                // The stored item is decoded into a throwaway group only to read its id; the live
                // group is created through findOrCreateGroup without saving, so normalization and
                // duplicate removal apply and the rest of the data comes from the view request.
                GroupImpl group = new GroupImpl();
                group.decode(item);
                findOrCreateGroup(group.getId(), false);
            }
        }
    }

    private void loadTags(GPrimitive data) {
        // The three lists are emptied first, so a null reply leaves them empty yet event 1024
        // still fires at the end.
        ownedTags.removeAllElements();
        imagePaths.removeAllElements();
        definedRoutes.removeAllElements();

        if (null != data) {
            GPrimitive userTags = data.get(Helpers.staticString("userTags"));
            if (null != userTags) {
                GArray<GPrimitive> primitiveTags = userTags.getArray();
                if (null != primitiveTags) {
                    int cnt = primitiveTags.length();
                    for (int index = 0; index < cnt; ++index) {
                        GPrimitive item = primitiveTags.at(index);
                        String id = item.getString(Helpers.staticString("user_tag_id"));
                        String name = item.getString(Helpers.staticString("name"));
                        long expiration_time = item.getLong(Helpers.staticString("subscription_expiration_time"));
                        boolean has_password = item.getBool(Helpers.staticString("has_password"));
                        GPrimitive config = item.get(Helpers.staticString("config"));
                        GPrimitive store_data = item.get(Helpers.staticString("store_data"));
                        GPrimitive branding = config.get(Helpers.staticString("branding"));

                        // Each owned tag is built as an attached, premium, owned group in state 4
                        // with the current user as owner, and is added only to ownedTags, not to
                        // the persisted group list.
                        GGroupPrivate group = new GroupImpl();
                        group.setBriroto(briroto);
                        group.setIsPremium(true);
                        group.setOwned(true);
                        group.setOwnerId(briroto.getUserManager().getSelf().getId());
                        group.setHasPassword(has_password);
                        group.setState(4);
                        group.setExpirationTime(expiration_time);
                        group.setName(name);
                        group.setId(id);
                        group.updateBranding(branding);
                        group.setStoreData(store_data);
                        ownedTags.addElement(group);
                        // A members request is sent per tag; its callback merges the reply through
                        // mergePremiumMembers or fires event 33554432.
                        GroupSyncCallback callback = new GroupSyncCallback(Helpers.wrapThis(this), group);
                        GroupMembersEndpoint job = new GroupMembersEndpoint(callback, group);
                        briroto.getServerPost().invokeEndpoint(job, true);
                    }
                }
            }
            GPrimitive config = data.get(Helpers.staticString("config"));
            if (null != config) {
                GPrimitive images = config.get(Helpers.staticString("images"));
                if (null != images) {
                    int cnt = images.size();
                    for (int index = 0; index < cnt; ++index) {
                        // Each entry of the images array is taken as a string location in order.
                        String location = images.getString(index);
                        imagePaths.addElement(location);
                    }
                }
                GPrimitive routes = config.get(Helpers.staticString("routes"));
                if (null != routes) {
                    int cnt = routes.size();
                    for (int index = 0; index < cnt; ++index) {
                        String path = routes.getString(index);
                        // The route name is the text after the last '/' passed through
                        // Helpers.urlDecode; with no '/' lastIndexOf gives -1, so the start index
                        // is 0 and the whole path is used.
                        String name = Helpers.urlDecode(Helpers.substr(path, path.lastIndexOf('/') + 1));
                        GDefinedRoute definedRoute = new DefinedRouteImpl(name, path, briroto);
                        // Each route is loaded before being appended to the global list.
                        definedRoute.load();
                        definedRoutes.addElement(definedRoute);
                    }
                }
            }
        }
        fireEvent(1024, null);
    }

    /**
     * Same steps as createGroup except that the save flag is the caller's and the server is asked
     * to view the group rather than create it; load() passes false so reading the file does not
     * rewrite it.
     */
    public GGroup findOrCreateGroup(String id, boolean save) {
        if (null == briroto) {
            return null;
        }

        // Normalize the group name -- get null back if it's invalid
        id = InviteImpl.normalizeGroupName(id, true);
        if (null == id) {
            return null;
        }

        // See if the group already exists locally
        GGroupPrivate group = (GGroupPrivate)findGroupByGroupId(id);
        if (null != group) {
            return group;
        }

        // Create a local copy of the group
        group = new GroupImpl();
        group.setId(id);
        group.setName(id);
        group.setState(2);

        addGroupInternal(group, save);

        // Send of to the server to finish the job
        viewGroup(group);

        return group;
    }

    @Override
    public GGroup findGroupByGroupId(String id) {
        // Sanity check
        if (Helpers.isEmpty(id)) {
            return null;
        }

        int groupCount = groups.size();
        for (int index = 0; index < groupCount; ++index) {
            GGroup group = groups.elementAt(index);
            String groupId = group.getId();
            if (!Helpers.isEmpty(groupId) && id.equalsIgnoreCase(groupId)) {
                return group;
            }
        }
        int tagCount = ownedTags.size();
        for (int index = 0; index < tagCount; ++index) {
            GGroup tag = ownedTags.elementAt(index);
            String tagName = tag.getName();
            if (!Helpers.isEmpty(tagName) && id.equalsIgnoreCase(tagName)) {
                return tag;
            }
        }
        return null;
    }

    @Override
    public void createPremiumGroup(String email, String phone, String userId, String tagId, String tagName, String paymentType, String subscriptionGroupId) {
        // The callback keeps tagId, which addPremiumGroup later stores under
        // "subscription_group_id"; subscriptionGroupId goes only into the request.
        CreatePremiumCallback responseListener = new CreatePremiumCallback(Helpers.wrapThis(this), tagId);
        CreatePremiumGroupRequest request = new CreatePremiumGroupRequest(responseListener, email, phone, userId, tagId, tagName, paymentType, subscriptionGroupId);
        GServerPost post = briroto.getServerPost();
        post.invokeEndpoint(request, true);
    }

    @Override
    public void reservePremiumGroup(String uuid) {
        // Success fires event 16384 with the reply; failure fires 32768 with the uuid.
        ReservePremiumCallback responseListener = new ReservePremiumCallback(Helpers.wrapThis(this), uuid);
        ReservePremiumRequest request = new ReservePremiumRequest(responseListener, uuid);
        briroto.getServerPost().invokeEndpoint(request, true);
    }

    @Override
    public void updatePremiumGroupPassword(GGroupPrivate group, String password) {
        // Whether a password is set is decided now from whether the given password is non-empty,
        // and is applied to the group only when the server accepts the change.
        UpdatePasswordCallback responseListener = new UpdatePasswordCallback(Helpers.wrapThis(this), group, !Helpers.isEmpty(password));
        GroupPasswordPost request = new GroupPasswordPost(responseListener, group, password);
        briroto.getServerPost().invokeEndpoint(request, true);
    }

    @Override
    public void removePremiumGroupMemberInvite(GGroupPrivate group, String userId) {
        // Success merges the member found by user id with a null invite code; failure fires event
        // 8388608 with the tag.
        RemoveMemberInviteCallback responseListener = new RemoveMemberInviteCallback(Helpers.wrapThis(this), group, userId);
        GroupInviteRequest request = new GroupInviteRequest(responseListener, group, userId);
        briroto.getServerPost().invokeEndpoint(request, true);
    }

    @Override
    public void removePremiumGroupMember(GGroupPrivate group, String userId) {
        // Success removes the member found by user id from the group; failure fires event 4194304
        // with the tag.
        RemoveMemberCallback responseListener = new RemoveMemberCallback(Helpers.wrapThis(this), group, userId);
        TagMemberRequest request = new TagMemberRequest(responseListener, group, userId);
        briroto.getServerPost().invokeEndpoint(request, true);
    }

    @Override
    public void deleteRoute(GDefinedRoute route) {
        // With no owned tags it fires 524288, the same code the request's error path sends;
        // otherwise the delete goes through the first owned tag and is matched by route name.
        if (null == ownedTags || ownedTags.size() < 1) {
            fireEvent(524288, null);
        } else {
            GGroupPrivate group = (GGroupPrivate)ownedTags.at(0);
            String name = route.getName();
            DeleteRouteCallback listener = new DeleteRouteCallback(Helpers.wrapThis(this), name);
            DeleteRouteRequest request = new DeleteRouteRequest(listener, group, name);
            briroto.getServerPost().invokeEndpoint(request, true);
        }
    }

    @Override
    public void saveRoute(GArray<GLocation> route, GArray<GPlace> places, String color) {
        // With no owned tags it fires 8192, the same code the save error path sends; otherwise the
        // route goes through the first owned tag, and the callback gets a null group so
        // applyRouteUpdate updates only the other tags and the global list.
        if (null == ownedTags || ownedTags.size() < 1) {
            fireEvent(8192, null);
        } else {
            GGroupPrivate group = (GGroupPrivate)ownedTags.at(0);
            // The route points and places are combined into one GeoJSON primitive before posting.
            GeoJsonCodec codec = new PlaceRouteDataImpl();
            codec.setRoute(route);
            codec.setPlaces(places);
            GPrimitive geoJson = codec.toPrimitive();
            SaveRouteCallback listener = new SaveRouteCallback(Helpers.wrapThis(this), null);
            TagRoutePostJob job = new TagRoutePostJob(listener, group, color, geoJson);
            briroto.getServerPost().invokeEndpoint(job, true);
        }
    }

    @Override
    public void saveRoute(GGroupPrivate group, GArray<GLocation> route, GArray<GPlace> places, String color) {
        GeoJsonCodec codec = new PlaceRouteDataImpl();
        codec.setRoute(route);
        codec.setPlaces(places);
        GPrimitive geoJson = codec.toPrimitive();
        SaveRouteCallback listener = new SaveRouteCallback(Helpers.wrapThis(this), group);
        TagRoutePostJob job = new TagRoutePostJob(listener, group, color, geoJson);
        briroto.getServerPost().invokeEndpoint(job, true);
    }

    @Override
    public void saveTagImage(GGroupPrivate group, String tagImageId, String image, String imageType) {
        // The callback is given imageType, which applyTagImage uses to pick the branding path to
        // set.
        SaveTagImageCallback listener = new SaveTagImageCallback(Helpers.wrapThis(this), group, imageType);
        SaveTagImageRequest request = new SaveTagImageRequest(listener, group, tagImageId, image, imageType);
        briroto.getServerPost().invokeEndpoint(request, true);
    }

    @Override
    public void saveBranding(GGroupPrivate group) {
        // Success calls handleGroupDeleted, which fires event 256 with the group; failure fires
        // 512.
        SaveBrandingCallback listener = new SaveBrandingCallback(Helpers.wrapThis(this), group);
        SaveBrandingRequest request = new SaveBrandingRequest(listener, group);
        briroto.getServerPost().invokeEndpoint(request, true);
    }

    private boolean hasActiveGroup(Enumeration<GGroup> groups) {
        // Consumes the enumeration and stops at the first group in state 4 that has a non-null id.
        while (groups.hasMoreElements()) {
            GGroup group = groups.nextElement();
            int state = group.getState();
            if ((4 == state) && (group.getId() != null)) {
                return true;
            }
        }
        return false;
    }

    public static void deleteGroupFile(GDirectory directory, String user) {
        // Builds the same file name start() uses, for the given user, so the stored group list can
        // be removed without a started manager.
        directory.deleteFile(FileStorageUnit.buildFileName(user, Helpers.staticString("groups_v2")));
    }

    public void addGroupInternal(GGroupPrivate group, boolean save) {
        // Check if we already have a group with this name
        removeDuplicateGroups(group);

        // Add it and tell the world
        groups.addElement(group);
        // Setting briroto marks the group as attached, which the apply methods require before
        // accepting server replies.
        group.setBriroto(briroto);
        if (save) {
            save();
        }
        // The default group is never pending, so the sync check runs only for other groups.
        if (group != defaultGroup) {
            checkServerSyncComplete();
        }
        // Every add, including the default group's, fires event 9/4 with the group.
        eventsOccurred(briroto, 9, 4, group);

    }

    private void removeDuplicateGroups(GGroupPrivate group) {
        // Names are compared after cutting at the first '{', and the list is walked from the end
        // so removals do not shift entries still to be visited. Example: adding "team" removes
        // held groups named "team" and "team{2}".
        String newTag = trimAfterBrace(group.getName());
        int size = groups.size();
        for (int index = size - 1; index >= 0; index--) {
            GGroup next_group = groups.elementAt(index);
            String nextTag = trimAfterBrace(next_group.getName());
            if (Helpers.safeEquals(nextTag, newTag)) {
                removeGroup((GGroupPrivate)next_group);
            }
        }
    }

    private String trimAfterBrace(String name) {
        // A null name passes through unchanged; otherwise everything from the first '{' onward is
        // dropped, so "abc{x}" gives "abc", "{x}" gives an empty string and a name without a brace
        // is kept whole.
        if (null != name) {
            int brace = name.indexOf('{');
            if (brace >= 0) {
                name = Helpers.substrend(name, 0, brace);
            }
        }
        return name;
    }

    private void applyGroupData(GPrimitive data, GGroupPrivate group) {
        // Make sure group hasn't been deleted
        if (null == group.getBriroto()) {
            return;
        }

        // See what changed
        int mask = 0;
        if (2 == group.getState()) {
            mask = 256;
        }

        long events = data.getLong(Helpers.staticString("events"));
        // The next expected event number is one past the server's count. Example: "events" 41
        // stores 42.
        group.setEventsNext(events + 1);

        // Fill in the group name 
        String name = data.getString(Helpers.staticString("name"));
        if (!Helpers.isEmpty(name)) {
            group.setName(name);
            mask |= 0x80000;
        }

        // Fill in the branding 
        GPrimitive config = data.get(Helpers.staticString("branding"));
        // The branding map is read from "branding" nested inside "branding"; if either level is
        // missing the current branding is kept.
        if (config != null) {
            config = config.get(Helpers.staticString("branding"));
            if (config != null) {
                group.updateBranding(config);
            }
        }

        // Merge in the current collection of members
        if (data.hasKey(Helpers.staticString("user_id"))) {
            group.setOwnerId(data.getString(Helpers.staticString("user_id")));
        }
        GPrimitive members = data.get(Helpers.staticString("members"));
        // Members are rebuilt from the reply's "id" and "invite" fields and merged into the group
        // as one list.
        if (null != members) {
            GVector<GGroupMemberPrivate> list = new GVector<GGroupMemberPrivate>();
            GArray<GPrimitive> array = members.getArray();
            int count = array.length();
            for (int index = 0; index < count; index++) {
                GPrimitive item = array.at(index);
                GGroupMemberPrivate member = new GroupMember();
                member.setUserId(item.getString(Helpers.staticString("id")));
                member.setInviteCode(item.getString(Helpers.staticString("invite")));
                list.addElement(member);
            }
            group.mergeMembers(list);
        }

        // Mark the group as loaded 
        group.setState(4);

        // Tell the world if any observable state changed
        if (mask != 0) {
            // Group-level events use type 10 and go through the group's own sink, not the
            // manager's.
            group.eventsOccurred(briroto, 10, mask, group);
        }
    }

    private void applyGroupState(GPrimitive data, GGroupPrivate group) {
        // Make sure group hasn't been deleted
        if (null == group.getBriroto()) {
            return;
        }

        // See what changed
        int mask = 0;
        if (2 == group.getState()) {
            // Only the pending-to-loaded change is reported, with bit 1048576; a new name is
            // applied but sets no bit.
            mask = 1048576;
        }

        long events = data.getLong(Helpers.staticString("events"));
        group.setEventsNext(events + 1);

        // Fill in the group name 
        String name = data.getString(Helpers.staticString("name"));
        if (!Helpers.isEmpty(name)) {
            group.setName(name);
        }

        // Mark the group as loaded 
        group.setState(4);

        // Tell the world if any observable state changed
        if (mask != 0) {
            group.eventsOccurred(briroto, 10, mask, group);
        }
    }

    private void handleGroupDeleted(GPrimitive data, GGroupPrivate group) {
        // The reply is ignored; only event 256 with the group is fired.
        fireEvent(256, group);
    }

    /**
     * Once localLoaded is set it returns at once. Otherwise every group after index 0 must be in
     * state 4. Example: [default, A(4), B(2)] returns at B; when B loads or is detached a later
     * check passes.
     */
    public void finishSync(boolean forced) {
        // Check if we already know we're synced
        if (localLoaded) {
            return;
        }

        // Check if anything is still pending (index 0 is the default group)
        int cnt = groups.size();
        for (int ii = 1; ii < cnt; ++ii) {
            GGroup group = groups.elementAt(ii);
            int state = group.getState();
            if (4 != state) {
                return;
            }
        }

        // Host is now in sync
        localLoaded = true;
        // The forced path posts the sync event to the handler and marks the server synced only
        // when the task runs; the other path marks it and fires the event at once.
        if (forced) {
            postEvent(9, 32, null);
        } else {
            markServerSynced();
            eventsOccurred(briroto, 9, 32, null);
        }
    }

    private void handleGroupFailure(String reason, GGroupPrivate group) {
        // Failed to load the group
        group.setState(1);
        removeGroup(group);
        group.eventsOccurred(briroto, 10, 1, group);
    }

    private void handleGroupLost(String reason, GGroupPrivate group) {
        // Failed to create the group
        group.setState(1);
        removeGroup(group);
        group.eventsOccurred(briroto, 10, 2097152, group);
    }

    private void removeMemberByUserId(GGroupPrivate group, String userId) {
        // The member is looked up by user id and the result handed to removeMember as is.
        group.removeMember(group.findMemberByUserId(userId));
    }

    private void mergeMemberByUserId(GGroupPrivate group, String userId) {
        // The member is looked up by user id and merged again with a null invite code.
        group.mergeMember(group.findMemberByUserId(userId), (String) null);
    }

    private void mergePremiumMembers(GPrimitive data, GGroup group) {
        GGroupPrivate group_private = (GGroupPrivate)group;
        // The reply itself is the member array; each entry becomes a premium member before one
        // merge. Event 16777216 fires even when the reply holds no array.
        GArray<GPrimitive> array = data.getArray();
        if (null != array) {
            GVector<GGroupMemberPrivate> members = new GVector<GGroupMemberPrivate>();
            int cnt = array.length();
            for (int index = 0; index < cnt; ++index) {
                GPrimitive item = array.at(index);
                String user_id = item.getString(Helpers.staticString("id"));
                String invite_code = item.getString(Helpers.staticString("invite"));
                GGroupMemberPrivate member = new GroupMember();
                member.setUserId(user_id);
                member.setInviteCode(invite_code);
                member.setIsPremiumMember(true);
                members.addElement(member);
            }
            group_private.mergeMembers(members);
        }
        fireEvent(16777216, group);
    }

    private void addPremiumGroup(GPrimitive data, String sourceSubscriptionGroupId) {
        // The reply supplies id, name and "expiration"; the tag is built as an attached, owned,
        // premium group in state 4 with the current user as owner.
        String id = data.getString(Helpers.staticString("id"));
        String name = data.getString(Helpers.staticString("name"));
        long expiration_time = data.getLong(Helpers.staticString("expiration"));

        GGroupPrivate group = new GroupImpl();
        group.setBriroto(briroto);
        group.setIsPremium(true);
        group.setOwned(true);
        group.setOwnerId(briroto.getUserManager().getSelf().getId());
        group.setState(4);
        group.setExpirationTime(expiration_time);
        group.setName(name);
        group.setId(id);
        // Branding is updated with null, as nothing in the reply describes it.
        group.updateBranding(null);

        // Store data is set only when a source subscription id was given; it holds that id under
        // "subscription_group_id".
        if (null != sourceSubscriptionGroupId) {
            GPrimitive data_bag = CoreFactory.createPrimitive(2);
            data_bag.put(CoreFactory.createString("subscription_group_id"), sourceSubscriptionGroupId);
            group.setStoreData(data_bag);
        }

        // Add it and tell the world
        ownedTags.addElement(group);
        fireEvent(64, group);
    }

    private void applyTagImage(GPrimitive data, GGroupPrivate group, String type) {
        // The type selects logo, avatar or ad path; any other type leaves branding unchanged.
        // Event 65536 fires with the type even when the reply is null.
        if (null != data) {
            String location = data.getString(Helpers.staticString("location"));
            GGroupBrandingPrivate branding = (GGroupBrandingPrivate) group.getBranding();
            if (Helpers.safeEquals(type, BrirotoConstants.TAG_IMAGE_TYPE_LOGO())) {
                branding.setLogoPath(location);
            } else if (Helpers.safeEquals(type, BrirotoConstants.TAG_IMAGE_TYPE_AVATAR())) {
                branding.setAvatarPath(location);
            } else if (Helpers.safeEquals(type, BrirotoConstants.TAG_IMAGE_TYPE_AD())) {
                branding.setAdPath(location);
            }
        }
        fireEvent(65536, type);
    }

    private void applyRouteUpdate(GPrimitive data, GGroupPrivate group) {
        if (null != data) {
            String location = data.getString(Helpers.staticString("location"));
            // The route name comes from the last path segment of "location", as in loadTags.
            String name = Helpers.urlDecode(Helpers.substr(location, location.lastIndexOf('/') + 1));
            GDefinedRoute definedRoute = new DefinedRouteImpl(name, location, briroto);
            // invalidateCache runs before load so the new route object does not reuse what was
            // cached for that route.
            definedRoute.invalidateCache();
            definedRoute.load();

            // Replace or add the route in the given group
            if (null != group) {
                GGroupBrandingPrivate branding = (GGroupBrandingPrivate) group.getBranding();
                GVector<GDefinedRoute> routes = (GVector) branding.getDefinedRoutes();
                int cnt = routes.size();
                for (int index = 0; index < cnt; ++index) {
                    GDefinedRoute existing_route = routes.elementAt(index);
                    if (Helpers.safeEquals(existing_route.getPath(), definedRoute.getPath())) {
                        routes.removeElementAt(index);
                        break;
                    }
                }
                routes.addElement(definedRoute);
                branding.setDefinedRoutes(routes);
            }

            // Replace the route in any other owned tag that already has it
            int tagCount = ownedTags.size();
            for (int index = 0; index < tagCount; ++index) {
                GGroup tag = ownedTags.elementAt(index);
                if (group != tag) {
                    GGroupBrandingPrivate tag_private = (GGroupBrandingPrivate) tag.getBranding();
                    GVector<GDefinedRoute> routes = (GVector) tag_private.getDefinedRoutes();
                    int routeCount = routes.size();
                    for (int ii = 0; ii < routeCount; ++ii) {
                        GDefinedRoute existing_route = routes.elementAt(ii);
                        if (Helpers.safeEquals(existing_route.getPath(), definedRoute.getPath())) {
                            routes.removeElementAt(ii);
                            routes.addElement(definedRoute);
                            tag_private.setDefinedRoutes(routes);
                            break;
                        }
                    }
                }
            }

            // Replace or add the route in the global list
            int cnt = definedRoutes.size();
            for (int index = 0; index < cnt; ++index) {
                GDefinedRoute existing_route = definedRoutes.elementAt(index);
                if (Helpers.safeEquals(existing_route.getPath(), definedRoute.getPath())) {
                    definedRoutes.removeElementAt(index);
                    break;
                }
            }
            definedRoutes.addElement(definedRoute);
        }
        // Event 4096 fires with the group, which may be null, even when the reply is null.
        fireEvent(4096, group);
    }

    private void removeRoute(GPrimitive data, String name) {
        // Each owned tag loses its first route with the given name and then has its branding sent
        // to the server; the reply data is not read.
        int cnt = ownedTags.size();
        for (int index = 0; index < cnt; ++index) {
            GGroupPrivate group = (GGroupPrivate)ownedTags.elementAt(index);
            GVector<GDefinedRoute> routes = (GVector) group.getBranding().getDefinedRoutes();
            int routeCount = routes.size();
            for (int jj = 0; jj < routeCount; ++jj) {
                GDefinedRoute route = routes.at(jj);
                if (Helpers.safeEquals(name, route.getName())) {
                    routes.removeElementAt(jj);
                    saveBranding(group);
                    break;
                }
            }
        }
        // The global list loses only its first route with that name; event 262144 carries the
        // name.
        cnt = definedRoutes.size();
        for (int index = 0; index < cnt; ++index) {
            GDefinedRoute route = definedRoutes.at(index);
            if (Helpers.safeEquals(name, route.getName())) {
                definedRoutes.removeElementAt(index);
                break;
            }
        }

        fireEvent(262144, name);
    }

    private void fireEvent(int code, Object extra) {
        // Manager-level events use type 9, while group-level events use type 10.
        eventsOccurred(briroto, 9, code, extra);
    }

    /*************************************************************************
    EventDispatchTask
     *************************************************************************/
    private static class EventDispatchTask implements Runnable {
        /**
         * Runs on the handler thread; it marks the server synced and sends the event only while
         * the captured briroto reports it is started, so a task that runs after shutdown does
         * nothing.
         */
        private GBriroto briroto;
        private GEvent event;
        private GroupManagerImpl manager;

        public EventDispatchTask(GBriroto briroto, GroupManagerImpl manager, GEvent event) {
            this.briroto = briroto;
            this.event = event;
            this.manager = manager;
        }

        @Override
        public void run() {
            if (briroto.isStarted()) {
                manager.markServerSynced();
                event.send(briroto);
            }
        }
    }

    private void postEvent(int type, int code, GCommon context) {
        // Builds the dispatcher with this manager as the source and the given type, code and
        // context before handing it to the handler.
        CardEventDispatcher event = new CardEventDispatcher(Helpers.wrapThis(this), type, code, context);
        // The task holds the briroto reference captured now. It does not read the field at run
        // time, which stop() may already have cleared.
        Runnable toRun = new EventDispatchTask(briroto, Helpers.wrapThis(this), event);
        briroto.getHandler().post(toRun);
    }

    /*************************************************************************
    CreateGroupCallback
     *************************************************************************/
    private static class CreateGroupCallback implements Request.ResponseListener {
        /**
         * Each callback below keeps the manager and whatever the reply needs; onSuccess forwards
         * to onSuccessWithExtra with a null extra, which the handlers ignore. This one applies the
         * created group's state on success or removes the group through handleGroupLost on error.
         */
        private GroupManagerImpl manager;
        private GGroupPrivate group;

        public CreateGroupCallback(GroupManagerImpl manager, GGroupPrivate group) {
            this.manager = manager;
            this.group = group;
        }

        @Override
        public void onSuccess(Request source, GPrimitive value) {
            onSuccessWithExtra(source, value, null);
        }

        @Override
        public void onSuccessWithExtra(Request source, GPrimitive value, GPrimitive data) {
            manager.applyGroupState(value, group);
        }

        @Override
        public void onError(Request source, String reason) {
            manager.handleGroupLost(reason, group);
        }
    }

    /*************************************************************************
    LoadTagsCallback
     *************************************************************************/
    private static class LoadTagsCallback implements Request.ResponseListener {
        /**
         * Success rebuilds owned tags, images and routes from the reply; failure fires event 2048
         * and leaves the lists unchanged.
         */
        private GroupManagerImpl manager;

        public LoadTagsCallback(GroupManagerImpl manager) {
            this.manager = manager;
        }

        @Override
        public void onSuccess(Request source, GPrimitive value) {
            onSuccessWithExtra(source, value, null);
        }

        @Override
        public void onSuccessWithExtra(Request source, GPrimitive value, GPrimitive data) {
            manager.loadTags(value);
        }

        @Override
        public void onError(Request source, String reason) {
            manager.fireEvent(2048, null);
        }
    }

    /*************************************************************************
    ViewGroupCallback
     *************************************************************************/
    private static class ViewGroupCallback implements Request.ResponseListener {
        /**
         * Success applies the group's full data; failure removes the group through
         * handleGroupFailure.
         */
        private GroupManagerImpl manager;
        private GGroupPrivate group;

        public ViewGroupCallback(GroupManagerImpl manager, GGroupPrivate group) {
            this.manager = manager;
            this.group = group;
        }

        @Override
        public void onSuccess(Request source, GPrimitive value) {
            onSuccessWithExtra(source, value, null);
        }

        @Override
        public void onSuccessWithExtra(Request source, GPrimitive value, GPrimitive data) {
            manager.applyGroupData(value, group);
        }

        @Override
        public void onError(Request source, String reason) {
            manager.handleGroupFailure(reason, group);
        }
    }

    /*************************************************************************
    CreatePremiumCallback
     *************************************************************************/
    private static class CreatePremiumCallback implements Request.ResponseListener {

        private GroupManagerImpl manager;
        /**
         * Holds the tagId given to createPremiumGroup, passed on as the source subscription id.
         */
        private String groupId;

        public CreatePremiumCallback(GroupManagerImpl manager, String groupId) {
            this.manager = manager;
            this.groupId = groupId;
        }

        @Override
        public void onSuccess(Request source, GPrimitive value) {
            onSuccessWithExtra(source, value, null);
        }

        @Override
        public void onSuccessWithExtra(Request source, GPrimitive value, GPrimitive data) {
            manager.addPremiumGroup(value, groupId);
        }

        @Override
        public void onError(Request source, String reason) {
            manager.fireEvent(128, reason);
        }
    }

    /*************************************************************************
    ReservePremiumCallback
     *************************************************************************/
    private static class ReservePremiumCallback implements Request.ResponseListener {

        private GroupManagerImpl manager;
        /**
         * Holds the uuid, which is sent back as the event payload when the request fails.
         */
        private String premiumGroupId;

        public ReservePremiumCallback(GroupManagerImpl manager, String premiumGroupId) {
            this.manager = manager;
            this.premiumGroupId = premiumGroupId;
        }

        @Override
        public void onSuccess(Request source, GPrimitive value) {
            onSuccessWithExtra(source, value, null);
        }

        @Override
        public void onSuccessWithExtra(Request source, GPrimitive value, GPrimitive data) {
            manager.fireEvent(16384, value);
        }

        @Override
        public void onError(Request source, String reason) {
            manager.fireEvent(32768, premiumGroupId);
        }
    }

    /*************************************************************************
    UpdatePasswordCallback
     *************************************************************************/
    private static class UpdatePasswordCallback implements Request.ResponseListener {

        private GroupManagerImpl manager;
        private GGroupPrivate tag;
        /**
         * Fixed when the request is made and copied to the tag only on success.
         */
        private boolean hasPassword;

        public UpdatePasswordCallback(GroupManagerImpl manager, GGroupPrivate tag, boolean hasPassword) {
            this.manager = manager;
            this.tag = tag;
            this.hasPassword = hasPassword;
        }

        @Override
        public void onSuccess(Request source, GPrimitive value) {
            onSuccessWithExtra(source, value, null);
        }

        @Override
        public void onSuccessWithExtra(Request source, GPrimitive value, GPrimitive data) {
            tag.setHasPassword(hasPassword);
            manager.fireEvent(1048576, tag);
        }

        @Override
        public void onError(Request source, String reason) {
            manager.fireEvent(2097152, tag);
        }
    }

    /*************************************************************************
    RemoveMemberInviteCallback
     *************************************************************************/
    private static class RemoveMemberInviteCallback implements Request.ResponseListener {

        private GroupManagerImpl manager;
        private GGroupPrivate tag;
        /**
         * Holds the user whose invite is merged again on success.
         */
        private String userId;

        public RemoveMemberInviteCallback(GroupManagerImpl manager, GGroupPrivate tag, String userId) {
            this.manager = manager;
            this.tag = tag;
            this.userId = userId;
        }

        @Override
        public void onSuccess(Request source, GPrimitive value) {
            onSuccessWithExtra(source, value, null);
        }

        @Override
        public void onSuccessWithExtra(Request source, GPrimitive value, GPrimitive data) {
            manager.mergeMemberByUserId(tag, userId);
        }

        @Override
        public void onError(Request source, String reason) {
            manager.fireEvent(8388608, tag);
        }
    }

    /*************************************************************************
    RemoveMemberCallback
     *************************************************************************/
    private static class RemoveMemberCallback implements Request.ResponseListener {

        private GroupManagerImpl manager;
        private GGroupPrivate tag;
        /**
         * Holds the user removed from the tag on success.
         */
        private String userId;

        public RemoveMemberCallback(GroupManagerImpl manager, GGroupPrivate tag, String userId) {
            this.manager = manager;
            this.tag = tag;
            this.userId = userId;
        }

        @Override
        public void onSuccess(Request source, GPrimitive value) {
            onSuccessWithExtra(source, value, null);
        }

        @Override
        public void onSuccessWithExtra(Request source, GPrimitive value, GPrimitive data) {
            manager.removeMemberByUserId(tag, userId);
        }

        @Override
        public void onError(Request source, String reason) {
            manager.fireEvent(4194304, tag);
        }
    }

    /*************************************************************************
    DeleteRouteCallback
     *************************************************************************/
    private static class DeleteRouteCallback implements Request.ResponseListener {

        private GroupManagerImpl manager;
        /**
         * Holds the route name used both for local removal on success and as the failure payload.
         */
        private String routeName;

        public DeleteRouteCallback(GroupManagerImpl manager, String routeName) {
            this.manager = manager;
            this.routeName = routeName;
        }

        @Override
        public void onSuccess(Request source, GPrimitive value) {
            onSuccessWithExtra(source, value, null);
        }

        @Override
        public void onSuccessWithExtra(Request source, GPrimitive value, GPrimitive data) {
            manager.removeRoute(value, routeName);
        }

        @Override
        public void onError(Request source, String reason) {
            manager.fireEvent(524288, routeName);
        }
    }

    /*************************************************************************
    SaveRouteCallback
     *************************************************************************/
    private static class SaveRouteCallback implements Request.ResponseListener {

        private GroupManagerImpl manager;
        /**
         * May be null when saving through the first owned tag; the failure event then carries
         * null.
         */
        private GGroupPrivate group;

        public SaveRouteCallback(GroupManagerImpl manager, GGroupPrivate group) {
            this.manager = manager;
            this.group = group;
        }

        @Override
        public void onSuccess(Request source, GPrimitive value) {
            onSuccessWithExtra(source, value, null);
        }

        @Override
        public void onSuccessWithExtra(Request source, GPrimitive value, GPrimitive data) {
            manager.applyRouteUpdate(value, group);
        }

        @Override
        public void onError(Request source, String reason) {
            manager.fireEvent(8192, group);
        }
    }

    /*************************************************************************
    SaveTagImageCallback
     *************************************************************************/
    private static class SaveTagImageCallback implements Request.ResponseListener {

        private GroupManagerImpl manager;
        private GGroupPrivate group;
        /**
         * Holds the image type chosen by saveTagImage, which decides which branding path
         * applyTagImage sets.
         */
        private String tagId;

        public SaveTagImageCallback(GroupManagerImpl manager, GGroupPrivate group, String tagId) {
            this.manager = manager;
            this.group = group;
            this.tagId = tagId;
        }

        @Override
        public void onSuccess(Request source, GPrimitive value) {
            onSuccessWithExtra(source, value, null);
        }

        @Override
        public void onSuccessWithExtra(Request source, GPrimitive value, GPrimitive data) {
            manager.applyTagImage(value, group, tagId);
        }

        @Override
        public void onError(Request source, String reason) {
            manager.fireEvent(131072, group);
        }
    }

    /*************************************************************************
    SaveBrandingCallback
     *************************************************************************/
    private static class SaveBrandingCallback implements Request.ResponseListener {

        private GroupManagerImpl manager;
        /**
         * Success fires event 256 through handleGroupDeleted; failure fires 512.
         */
        private GGroupPrivate group;

        public SaveBrandingCallback(GroupManagerImpl manager, GGroupPrivate group) {
            this.manager = manager;
            this.group = group;
        }

        @Override
        public void onSuccess(Request source, GPrimitive value) {
            onSuccessWithExtra(source, value, null);
        }

        @Override
        public void onSuccessWithExtra(Request source, GPrimitive value, GPrimitive data) {
            manager.handleGroupDeleted(value, group);
        }

        @Override
        public void onError(Request source, String reason) {
            manager.fireEvent(512, group);
        }
    }

    /*************************************************************************
    GroupSyncCallback
     *************************************************************************/
    private static class GroupSyncCallback implements Request.ResponseListener {

        private GroupManagerImpl manager;
        /**
         * Holds the owned tag whose member list is merged from the reply on success.
         */
        private GGroup group;

        public GroupSyncCallback(GroupManagerImpl manager, GGroup group) {
            this.manager = manager;
            this.group = group;
        }

        @Override
        public void onSuccess(Request source, GPrimitive value) {
            onSuccessWithExtra(source, value, null);
        }

        @Override
        public void onSuccessWithExtra(Request source, GPrimitive value, GPrimitive data) {
            manager.mergePremiumMembers(value, group);
        }

        @Override
        public void onError(Request source, String reason) {
            manager.fireEvent(33554432, group);
        }
    }
}
