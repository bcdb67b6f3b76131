package com.briroto.enroute.android.lib;

import com.briroto.android.api.GChatManager;
import com.briroto.android.api.GChatRoom;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GPickup;

import java.util.Comparator;
import java.util.Enumeration;

class PickupManager implements GPickupManagerPrivate
{
    public PickupManager(GEnRouteManager enRouteManager)
    {
        // Initialize members
        _enRouteManager = (GEnRouteManagerPrivate)enRouteManager;
        _commonSource = new CommonSource(StringLookup.str("PickupManager"), _enRouteManager.getHandler());
        _pickups = new GVector<GPickup>();
        _pickupsIndex = new GHashtable<String, GPickup>();
        _loadedPickups = new GVector<GPickup>();
        // The load count and flags start cleared. The comparator and both listeners stay null
        // until start or a platform sync.
        _loadCount = 0;
        _started = false;
        _refreshing = false;
    }

    /*
     * Starts up the pickup manager.
     */
    @Override
    public boolean start()
    {
        // Start up pickup comparator
        _pickupComparator = new PickupComparator();
        _started = true;

        // Start up ticket listener
        _pickupTicketListener = new PickupTicketListener(_enRouteManager);

        // The ticket listener must exist before any list load finishes, because orgPickupsLoaded
        // calls it without a null check.
        return true;
    }

    /*
     * Shuts down the pickup manager.
     */
    @Override
    public void stop()
    {
        // Shut down the pickup ticket listener
        if (_pickupTicketListener != null)
        {
            _pickupTicketListener.stop();
            _pickupTicketListener = null;
        }

        // Shut down the pickup chat messages listener
        if (_pickupChatMessagesListener != null)
        {
            _pickupChatMessagesListener.stop();
            _pickupChatMessagesListener = null;
        }

        // Kill anything we already had
        _pickups.removeAllElements();
        // After stop, getPickups returns null, and listener calls are ignored or report false or
        // null because _commonSource is null.
        _pickups = null;
        _pickupsIndex.clear();
        _pickupsIndex = null;
        _started = false;
        _pickupComparator = null;
        _enRouteManager = null;
        _commonSource = null;
    }

    /**
     * The chat messages listener exists only after a platform sync and is stopped in stop.
     */
    @Override
    public void platformWasSynced()
    {
        // Create and start up pickup chat messages listener
        _pickupChatMessagesListener = new PickupChatMessagesListener(_enRouteManager);
    }

    /*
     * Checks if the pickup manager is started.
     */
    @Override
    public boolean isStarted()
    {
        return _started;
    }

    /*
     * Refresh pickup with updated data from server.
     */
    @Override
    public void refreshPickup(String pickupId)
    {
        refreshPickup(pickupId, false);
    }

    @Override
    public void refreshPickup(String pickupId, boolean incompleteOnly)
    {
        // Must be started and have a valid pickup id
        if (!isStarted() || (pickupId == null))
        {
            Helpers.log(3, Helpers.staticString("PickupManager refreshPickup() failed"));
            return;
        }

        boolean fetchMessages = true;

        // A local pickup that already has order items is fetched without messages. With
        // incompleteOnly set this check is skipped and messages are always fetched. Pickups not
        // known locally also fetch messages.
        if (!incompleteOnly)
        {
            // Local pickup that already has order items needs no full fetch
            GPickup pickup = findPickupById(pickupId);
            if ((pickup != null) && (pickup.getOrderItems() != null)) {
                fetchMessages = false;
            }
        }

        // Request pickup from server
        PickupGetCall apiCall = new PickupGetCall(pickupId, fetchMessages, new PickupGetTask(Helpers.wrapThis(this)));
        _enRouteManager.getRequestManager().invokeCall(apiCall);
    }

    @Override
    public void refreshPickupWithCheckedPhase(String pickupId, GPrimitive data)
    {
        // Must be started and have a valid pickup id
        if (!isStarted() || (pickupId == null))
        {
            Helpers.log(3, Helpers.staticString("PickupManager refreshPickupWithCheckedPhase() failed"));
            return;
        }

        boolean keep = true;

        // Without data or a phase key the pickup is refreshed as usual.
        if ((data != null) && data.hasKey(StringLookup.str("phase")))
        {
            // Check updated phase to decide if pickup should still be kept in separate fetch
            String phase = data.getString(StringLookup.str("phase"));
            keep = shouldKeepPickupWithPhase(phase);
        }

        if (keep)
        {
            refreshPickup(pickupId);
        }
        else
        {
            // A phase outside the fetched phases drops the local pickup with no server call. An
            // unknown id does nothing.
            GPickup pickup = findPickupById(pickupId);
            if (pickup != null) {
                removePickup(pickup);
            }
        }
    }

    /*
     * Processes new phase for bulk pickup notifications, returns true if such
     * notifications are ready to be processed.
     */
    @Override
    public boolean onPhaseUpdateNotification(String brirotoId, String phase)
    {
        // Check if bulk phase notification can be processed
        if (!isPhaseValid(phase))
        {
            // Phase is not valid, skip this notification
            return false;
        }

        // If local pickup is not found, we cannot determine
        // is bulk notification should be used, detailed pickup
        // will be loaded and its phase will be used instead
        GPickup pickup = findPickupById(brirotoId);
        if (pickup == null)
        {
            return true;
        }

        // Check if local pickup has the same phase,
        // we don't need any update in this case
        return !phase.equals(pickup.getPhase());
    }

    /*
     * Returns message for given phase notification.
     */
    @Override
    public String getMessageForPhaseNotification(String brirotoId, String phase)
    {
        // Returns null for phases other than LIVE and ARRIVED, and also when the organization
        // config turns the matching notification off. Callers must accept null. The organization
        // and its config must be non-null here.
        String message = null;

        // Get notification text
        if (EnRouteConstants.PHASE_PROPERTY_LIVE().equals(phase))
        {
            if (_enRouteManager.getOrganization().getConfig().showPickupStartedNotifications())
            {
                GPickup pickup = findPickupById(brirotoId);
                if ((pickup != null) && (pickup.getForeignId() != null)) {
                    message = StringLookup.str("Pickup #") + pickup.getForeignId() + StringLookup.str(" has started sharing");
                } else {
                    message = StringLookup.str("Pickup #") + brirotoId + StringLookup.str(" has started sharing");
                }
            }
        }
        else if (EnRouteConstants.PHASE_PROPERTY_ARRIVED().equals(phase))
        {
            if (_enRouteManager.getOrganization().getConfig().showPickupArrivalNotifications())
            {
                // The arrival text always uses brirotoId, even when the pickup has a foreign id.
                message = StringLookup.str("Pickup #") + brirotoId + StringLookup.str(" has arrived");
            }
        }

        return message;
    }

    /*
     * Returns message for manual ETA.
     */
    @Override
    public String getMessageForManualEta(String brirotoId)
    {
        // Never returns null. Without a local pickup or a foreign id, the brirotoId is shown.
        String message = null;

        // Get notification text
        GPickup pickup = findPickupById(brirotoId);
        if ((pickup != null) && (pickup.getForeignId() != null)) {
            message = StringLookup.str("Pickup #") + pickup.getForeignId() + StringLookup.str(" is on the way");
        } else {
            message = StringLookup.str("Pickup #") + brirotoId + StringLookup.str(" is on the way");
        }

        return message;
    }

    /*
     * Returns message for given trigger notification.
     */
    @Override
    public String getMessageForTriggerNotification(String brirotoId, String trigger)
    {
        String message = null;

        // trigger must be non-null, since equals is called on it. Geofence and ETA triggers both
        // follow the arrival-notification setting, and any other trigger gives null.
        if (trigger.equals(EnRouteConstants.PICKUP_TRIGGER_GEOFENCE())) {
            if (_enRouteManager.getOrganization().getConfig().showPickupArrivalNotifications())
            {
                message = StringLookup.str("Pickup #") + brirotoId + StringLookup.str(" is nearby");
            }
        }
        else if (trigger.equals(EnRouteConstants.PICKUP_TRIGGER_ETA())) {
            if (_enRouteManager.getOrganization().getConfig().showPickupArrivalNotifications())
            {
                message = StringLookup.str("Pickup #") + brirotoId + StringLookup.str(" is arriving soon");
            }
        }

        return message;
    }

    /*
     * Callback from pickup ticket listener, causing event to be spread.
     */
    @Override
    public void spreadPickupTicketAvailable(GPickup pickup)
    {
        pickupTicketAvailable(pickup);
    }

    /*
     * Callback from pickup chat messages listener, causing event to be spread.
     */
    @Override
    public void spreadPickupChatMessagesChanged(GPickup pickup)
    {
        pickupChatMessagesChanged(pickup);
    }

    /*
     * Refresh list.
     */
    @Override
    public void refresh()
    {
        // This overload also needs an organization, to read whether pickups are refetched one by
        // one after the list load.
        if ((!isStarted()) || (_enRouteManager.getOrganization() == null))
        {
            Helpers.log(3, Helpers.staticString("PickupManager refresh() failed: PickupManager not started"));
            return;
        }

        refresh(_enRouteManager.getOrganization().getConfig().shouldFetchIndividualPickups());
    }

    /*
     * Refresh list.
     */
    @Override
    public void refresh(boolean reloadFetchedPickups)
    {
        if ((!isStarted()) || (_enRouteManager.getOrganization() == null))
        {
            Helpers.log(3, Helpers.staticString("PickupManager refresh() failed: PickupManager not started"));
            return;
        }

        // Don't let people make duplicate calls
        if (_refreshing)
        {
            // _refreshing is cleared only by orgPickupsLoadCompleted. That runs after both list
            // loads finish or when a list call fails.
            return;
        }

        // Ensure we are refreshing
        _refreshing = true;

        // Refresh the Briroto platform
        _enRouteManager.refreshBriroto();

        // Calculate final lookback time in ms (two days back)
        long currentTime = _enRouteManager.getBriroto().getTime();
        // 172800000 ms is two days: 2 × 24 × 60 × 60 × 1000. A platform time of 1,000,000,000,000
        // ms gives a lookback of 999,827,200,000. The finalized load and every later finalized
        // page read this field, so it is set before either load starts.
        _finalLookbackTime = currentTime - 172800000L;

        // Load new phase pickups first, finalized pickups after that
        _loadCount = 0;
        _loadedPickups.removeAllElements();
        loadPickups(reloadFetchedPickups);
        loadFinalizedPickups(reloadFetchedPickups);
    }

    /*
     * Returns the list of pickups.
     */
    @Override
    public GArray<GPickup> getPickups()
    {
        // Returns the manager's own collection, which replacePickups empties and refills. It is
        // null after stop.
        return _pickups;
    }

    /*
     * Returns unassigned pickups only.
     */
    @Override
    public GArray<GPickup> getUnassignedPickups()
    {
        GVector<GPickup> pickups = new GVector<GPickup>();
        for (GPickup pickup : _pickups)
        {
            // Any agent id of zero or below counts as unassigned, and unclaimPickup sends -1.
            if (pickup.getAgentId() <= 0)
            {
                pickups.addElement(pickup);
            }
        }
        return pickups;
    }

    /*
     * Returns pickups assigned to current agent only.
     */
    @Override
    public GArray<GPickup> getMyPickups()
    {
        GVector<GPickup> pickups = new GVector<GPickup>();
        long agentId = _enRouteManager.getSelfAgent().getId();
        for (GPickup pickup : _pickups)
        {
            if (agentId == pickup.getAgentId())
            {
                pickups.addElement(pickup);
            }
        }
        return pickups;
    }

    /*
     * Locate pickup by given ID. Searches only existing pickups.
     */
    @Override
    public GPickup findPickupById(String pickupId)
    {
        return _pickupsIndex.get(pickupId);
    }

    /*
     * Marks pickup as completed.
     */
    @Override
    public boolean completePickup(GPickup pickup)
    {
        return completePickup(pickup, true);
    }

    /*
     * Sets pickup phase.
     */
    @Override
    public boolean setPickupPhase(GPickup pickup, String phase)
    {
        return setPickupPhaseExtended(pickup, phase, true);
    }

    /*
     * Sets pickup phase.
     */
    @Override
    public boolean setPickupPhaseExtended(GPickup pickup, String phase, boolean notify)
    {
        if (!isStarted() || (pickup == null) || (phase == null))
        {
            Helpers.log(3, Helpers.staticString("PickupManager setPickupPhaseExtended() failed"));
            return false;
        }

        if (phase.equals(pickup.getPhase()))
        {
            // Phase is the same as requested, do nothing
            return false;
        }

        // Send phase change to server
        GPickupPrivate gPickup = (GPickupPrivate)pickup;
        PickupUpdatePhaseCall apiCall = new PickupUpdatePhaseCall(pickup, phase, notify, new PhaseUpdateTask(Helpers.wrapThis(this), gPickup));
        _enRouteManager.getRequestManager().invokeCall(apiCall);

        return true;
    }

    /*
     * Marks pickup as claimed by current agent.
     */
    @Override
    public boolean claimPickup(GPickup pickup)
    {
        if (!isStarted() || (pickup == null))
        {
            Helpers.log(3, Helpers.staticString("PickupManager claimPickup() failed"));
            return false;
        }

        // Ensure pickup is not assigned yet
        long agentId = _enRouteManager.getSelfAgent().getId();
        // Only a claim by this same agent is rejected. A pickup held by another agent is still
        // sent to the server for reassignment.
        if (pickup.getAgentId() == agentId)
        {
            Helpers.log(3, Helpers.staticString("PickupManager claimPickup() failed: already claimed"));
            return false;
        }

        // Issue API call to assign this pickup to the agent
        GPickupPrivate gPickup = (GPickupPrivate)pickup;
        PickupAssignCall apiCall = new PickupAssignCall(pickup, agentId, new PickupAssignTask(Helpers.wrapThis(this), gPickup));
        _enRouteManager.getRequestManager().invokeCall(apiCall);

        return true;
    }

    /*
     * Marks pickup as unclaimed (opposite of claim), will only work when this agent claimed pickup.
     */
    @Override
    public boolean unclaimPickup(GPickup pickup)
    {
        if (!isStarted() || (pickup == null))
        {
            Helpers.log(3, Helpers.staticString("PickupManager unclaimPickup() failed"));
            return false;
        }

        // Ensure pickup is assigned to request agent
        long agentId = _enRouteManager.getSelfAgent().getId();
        if (pickup.getAgentId() != agentId)
        {
            Helpers.log(3, Helpers.staticString("PickupManager unclaimPickup() failed: not owned by current agent"));
            return false;
        }

        // Issue API call to remove the agent assignment
        GPickupPrivate gPickup = (GPickupPrivate)pickup;
        // -1 clears the assignment, and getUnassignedPickups treats it as unassigned.
        PickupAssignCall apiCall = new PickupAssignCall(pickup, -1L, new PickupAssignTask(Helpers.wrapThis(this), gPickup));
        _enRouteManager.getRequestManager().invokeCall(apiCall);

        return true;
    }

    /*
     * Sends a message for the provided pickup.
     */
    @Override
    public boolean sendMessage(GPickup pickup, String message)
    {
        return sendMessage(pickup, message, -1);
    }

    /*
     * Sends a message for the provided pickup.
     */
    @Override
    public boolean sendMessage(GPickup pickup, String message, long groupId)
    {
        // pickup must be non-null. Without a chat room, or when its phase is not among the
        // organization's chat-enabled phases, this returns false and sends nothing.
        String channelName = pickup.getChatRoomId();
        if (channelName == null) {
            return false;
        }

        if (!isChatEnabledForPickup(pickup)) {
            return false;
        }

        GChatManager chatManager = _enRouteManager.getBriroto().getChatManager();
        chatManager.sendMessage(message, channelName, groupId);

        return true;
    }

    /*
     * Loads pickups on initialization.
     */
    public void loadPickups(boolean reloadFetchedPickups)
    {
        if (!isStarted() || (_enRouteManager.getOrganization() == null))
        {
            Helpers.log(3, Helpers.staticString("PickupManager loadPickups() failed"));
            return;
        }

        // Determine fetched non-final pickup phases
        String phases = getPhaseParameterForFetch(_enRouteManager.getOrganization().getConfig(), false);

        // Report an empty load right away when no phases are fetched
        if (Helpers.isEmpty(phases))
        {
            // Reporting the empty load still counts toward the two loads. Without this call the
            // count would never reach two and _refreshing would stay set.
            GVector<GPickup> nothing = new GVector<GPickup>();
            orgPickupsLoaded(nothing, reloadFetchedPickups);
            return;
        }

        // Non-final pickups use lookback 0, no start key and no earlier results.
        PickupListCall apiCall = new PickupListCall(_enRouteManager.getOrganization(), 0L, phases, null, null, new PickupListTask(Helpers.wrapThis(this), false, phases, reloadFetchedPickups));
        _enRouteManager.getRequestManager().invokeCall(apiCall);
    }

    /*
     * Loads finalized pickups on initialization.
     */
    public void loadFinalizedPickups(boolean reloadFetchedPickups)
    {
        if (!isStarted() || (_enRouteManager.getOrganization() == null))
        {
            Helpers.log(3, Helpers.staticString("PickupManager loadFinalizedPickups() failed"));
            return;
        }

        // Determine fetched final pickup phases
        String phases = getPhaseParameterForFetch(_enRouteManager.getOrganization().getConfig(), true);

        // Report an empty load right away when no phases are fetched
        if (Helpers.isEmpty(phases))
        {
            GVector<GPickup> nothing = new GVector<GPickup>();
            orgPickupsLoaded(nothing, reloadFetchedPickups);
            return;
        }

        PickupListCall apiCall = new PickupListCall(_enRouteManager.getOrganization(), _finalLookbackTime, phases, null, null, new PickupListTask(Helpers.wrapThis(this), true, phases, reloadFetchedPickups));
        _enRouteManager.getRequestManager().invokeCall(apiCall);
    }

    /*
     * Loads next page of pickups during initialization.
     */
    private void loadNextPickupsPage(GVector<GPickup> foundPickups,
                                     String phases, String startKey,
                                     boolean finalized, boolean reloadFetchedPickups)
    {
        // Issue load for additional pickups
        GRequestManager api = _enRouteManager.getRequestManager();
        // foundPickups, the results gathered so far, goes into the next page call. Finalized pages
        // keep the same lookback time, non-final pages keep 0, and both keep the same phase
        // string, so all pages belong to one query.
        PickupListCall apiCall = new PickupListCall(_enRouteManager.getOrganization(),
                                                    finalized ? _finalLookbackTime : 0L,
                                                    phases,
                                                    startKey,
                                                    foundPickups,
                                                    new PickupListTask(Helpers.wrapThis(this), finalized, phases, reloadFetchedPickups));
        api.invokeCall(apiCall);
    }

    /*
     * Callback, pickups fetched from the server.
     */
    protected void orgPickupsLoaded(GArray<GPickup> pickups, boolean reloadFetchedPickups)
    {
        // Counts finished list loads. refresh resets it to zero and starts exactly two loads, the
        // non-final list and the finalized list. Each load ends here once, even when it had no
        // phases to fetch. A failed list call goes to orgPickupsFailedToLoad instead and does not
        // count toward the two.
        ++_loadCount;

        // Add loaded pickups to collection
        for (GPickup pickup : pickups) {
            _loadedPickups.addElement(pickup);
        }

        // Ignore until both final and non-final pickups were loaded
        if (_loadCount != 2) {
            return;
        }

        // Merge all loaded pickups with existing pickups
        replacePickups(_loadedPickups);

        // Notify about load completion
        orgPickupsLoadCompleted();

        // Check pickups for tickets
        _pickupTicketListener.pickupsLoaded();

        // By this point the refreshing flag has been cleared. Each loaded pickup is refreshed with
        // incompleteOnly set, which always requests messages. This has to stay ahead of clearing
        // _loadedPickups.
        if (reloadFetchedPickups) {
            for (GPickup lastLoadedPickup : _loadedPickups) {
                refreshPickup(lastLoadedPickup.getId(), true);
            }
        }

        // Clear what we had in loaded collection
        _loadedPickups.removeAllElements();
    }

    /*
     * Callback, failed to load pickups from server.
     */
    protected void orgPickupsFailedToLoad(String reason)
    {
        orgPickupsLoadCompleted();
    }

    /*
     * Callback, load completed.
     */
    protected void orgPickupsLoadCompleted()
    {
        _refreshing = false;
    }

    /*
     * Replaces current pickups with given pickups. Actually this process
     * does a merge, where each pickup from argument is looked against
     * existing local collection, and properties are compared.
     */
    public void replacePickups(GArray<GPickup> serverPickups)
    {
        // Must be initialized
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("PickupManager replacePickups() failed: PickupManager not started"));
            return;
        }

        // Prepare index of all current pickups, so we can
        // quickly find those which are not presented in
        // server collection and prepare finalized collection
        // of pickups to come
        GHashtable<String, GPickup> uncheckedPickups = new GHashtable<String, GPickup>();
        // Every current pickup starts out unchecked. Those the server returns are removed in the
        // loop below, and the rest are completed.
        for (GPickup current : _pickups) {
            uncheckedPickups.put(current.getId(), current);
        }

        // Prepare list of all pickups that are being kept
        // (this includes both new and existing pickups)
        GVector<GPickup> arrivedPickups = new GVector<GPickup>();

        // Prepare list of all processed pickups so we don't add
        // duplicates
        GHashtable<String, String> processedPickups = new GHashtable<String, String>();

        // Prepare list of all pickups for which phase needs to be updated
        GVector<GPickup> updatedPickups = new GVector<GPickup>();

        // Check server pickups
        long completedTime;
        long currentTime = _enRouteManager.getBriroto().getTime();
        for (GPickup arrived : serverPickups)
        {
            // Skip pickups completed more than two days ago
            completedTime = arrived.getCompletedTime() + 172800000L;
            // completedTime is the completion time plus two days. A pickup completed at
            // 1,000,000,000 ms, with a current time of 1,200,000,000, gives 1,172,800,000, which
            // is earlier, so it is skipped. One completed at 1,100,000,000 gives 1,272,800,000 and
            // is kept. A skipped pickup that exists locally stays in uncheckedPickups and is
            // completed locally below.
            if ((Helpers.safeEquals(arrived.getPhase(), EnRouteConstants.PHASE_PROPERTY_COMPLETED())
                 || Helpers.safeEquals(arrived.getPhase(), EnRouteConstants.PHASE_PROPERTY_CANCELLED()))
                && (completedTime < currentTime))
            {
                continue;
            }

            // Check if pickup already exists
            GPickup current = findPickupById(arrived.getId());
            // findPickupById still reads the index of the previous pickup set. The index is
            // rebuilt only after this loop, and the rebuild must stay there.
            if (current != null)
            {
                // Remove pickup from unchecked collection since it was found on the server
                uncheckedPickups.remove(current.getId());

                // Pickup already in the list, lets check its phase
                String oldPhase = current.getPhase();

                // GPickup already exists, simply update existing pickup
                GPickupPrivate gpp = (GPickupPrivate)current;
                gpp.merge(arrived);
                arrivedPickups.addElement(current);

                // Check phase
                if (!arrived.getPhase().equals(oldPhase) && EnRouteConstants.PHASE_PROPERTY_LIVE().equals(arrived.getPhase()))
                {
                    // Phase changed to live, remember it for the accepted event
                    updatedPickups.addElement(current);
                }
            }
            else
            {
                // Duplicate found
                if (processedPickups.containsKey(arrived.getId())) {
                    continue;
                }

                // New pickup was found on the server, just add it to the list
                processedPickups.put(arrived.getId(), arrived.getId());
                // For a new id the first server copy wins, and later copies with the same id are
                // skipped above.
                arrivedPickups.addElement(arrived);
            }
        }

        // Replace current pickups with loaded pickups
        _pickups.removeAllElements();

        // Those which came from server now exist locally
        for (GPickup arrived : arrivedPickups) {
            _pickups.addElement(arrived);
        }

        // Inform observers about phase updates
        for (GPickup updated : updatedPickups) {
            // Accepted events fire only for existing pickups that moved into LIVE. A pickup that
            // is new and already LIVE does not raise it here.
            pickupAccepted(updated);
        }

        // Those which are not on the server are now completed
        Enumeration<String> loop = uncheckedPickups.keys();
        // Pickups the server no longer returns are already gone from _pickups. Completing them
        // without a server update sets COMPLETED locally and fires the completed event.
        while (loop.hasMoreElements())
        {
            String pickupId = loop.nextElement();
            GPickup completed = uncheckedPickups.get(pickupId);
            if (completed != null) {
                completePickup(completed, false);
            }
        }

        // Update pickup index
        updatePickupsIndex(_pickups);

        // Subscribe or unsubscribe from chat channels
        updateChatRoomRegistrations();

        // Notify observers that pickups has changed
        pickupsChanged();
    }

    /*
     * Remove pickup from collection.
     */
    private void removePickup(GPickup pickup)
    {
        _pickups.removeElement(pickup);
        updatePickupsIndex(_pickups);
        pickupsChanged();
    }

    /*
     * Updates pickup index with given pickups collection.
     */
    private void updatePickupsIndex(GArray<GPickup> pickups)
    {
        _pickupsIndex.clear();
        for (GPickup pickup : pickups)
        {
            _pickupsIndex.put(pickup.getId(), pickup);
        }
    }

    /*
     * Marks pickup as completed.
     */
    private boolean completePickup(GPickup pickup, boolean updateServer)
    {
        if (!isStarted() || (pickup == null))
        {
            Helpers.log(3, Helpers.staticString("PickupManager completePickup() failed"));
            return false;
        }

        // Set completing phase while the server update is pending,
        // otherwise mark the pickup completed immediately
        GPickupPrivate gpp = (GPickupPrivate)pickup;
        // With a server update the phase stays COMPLETING until the call ends. On success the
        // server pickup is merged in. On failure the phase becomes NOT_COMPLETED rather than
        // returning to its earlier value.
        gpp.setPhase(updateServer ? EnRouteConstants.PHASE_PROPERTY_COMPLETING() : EnRouteConstants.PHASE_PROPERTY_COMPLETED());

        if (updateServer)
        {
            // Mark pickup as completed on server
            PickupCompleteCall apiCall = new PickupCompleteCall(gpp, new CompleteTask(Helpers.wrapThis(this), gpp));
            _enRouteManager.getRequestManager().invokeCall(apiCall);
        }
        else
        {
            pickupCompleted(gpp);
        }

        return true;
    }

    /*
     * Checks if pickup with given phase should be kept
     * in separate fetch or not.
     */
    private boolean shouldKeepPickupWithPhase(String phase)
    {
        // Drop pickup only if valid phases were parsed
        // and pickup phase is not one of those
        if (!isStarted() || (_enRouteManager.getOrganization() == null) || (_enRouteManager.getOrganization().getConfig() == null)) {
            // Keeps the pickup whenever the manager is stopped or the organization config is
            // missing, so nothing is dropped without a phase list to check against.
            return true;
        }

        GArray<String> pickupPhases = _enRouteManager.getOrganization().getConfig().getFetchedPickupPhases();
        for (String currentPhase : pickupPhases)
        {
            if (Helpers.safeEquals(currentPhase, phase)) {
                return true;
            }
        }

        return false;
    }

    /*
     * Prepares phase property for certain type of phases.
     */
    private String getPhaseParameterForFetch(GOrgConfig config, boolean finalOnly)
    {
        // Cycle through available phases
        GArray<String> pickupPhases = config.getFetchedPickupPhases();
        // Phases are joined by single commas in config order, with none leading or trailing. If
        // the fetched phases are NEW, LIVE and COMPLETED, the non-final string holds NEW and LIVE
        // and the final string holds only COMPLETED. With no match the result is empty, and the
        // load methods treat that as an empty load. Phases in neither group, such as COMPLETING,
        // are never fetched.
        StringBuilder builder = new StringBuilder(256);
        if (finalOnly)
        {
            // Use only completed or cancelled phases
            for (String phase : pickupPhases)
            {
                if (Helpers.safeEquals(phase, EnRouteConstants.PHASE_PROPERTY_COMPLETED())
                    || Helpers.safeEquals(phase, EnRouteConstants.PHASE_PROPERTY_CANCELLED()))
                {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(phase);
                }
            }
        }
        else
        {
            // Use only the non-final phases
            for (String phase : pickupPhases)
            {
                if (Helpers.safeEquals(phase, EnRouteConstants.PHASE_PROPERTY_NEW())
                    || Helpers.safeEquals(phase, EnRouteConstants.PHASE_PROPERTY_LIVE())
                    || Helpers.safeEquals(phase, EnRouteConstants.PHASE_PROPERTY_ARRIVED())
                    || Helpers.safeEquals(phase, EnRouteConstants.PHASE_PROPERTY_NOT_COMPLETED())
                    || Helpers.safeEquals(phase, EnRouteConstants.PHASE_PROPERTY_READY()))
                {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(phase);
                }
            }
        }

        // Return prepared phases
        return builder.toString();
    }

    /*
     * Checks if pickup allows new messages to be sent.
     */
    private boolean isChatEnabledForPickup(GPickup pickup)
    {
        // Get pickup phase
        String phase = pickup.getPhase();

        // Phases at which chat is available
        GArray<String> allowedPhases = _enRouteManager.getOrganization().getConfig().getChatEnabledPhases();
        for (String allowedPhase : allowedPhases)
        {
            if (Helpers.safeEquals(allowedPhase, phase)) {
                return true;
            }
        }

        // Not found
        return false;
    }

    /*
     * Checks each chat room individually to update subscription status.
     */
    private void updateChatRoomRegistrations()
    {
        // Get current subscriptions
        GChatManager chatManager = _enRouteManager.getBriroto().getChatManager();
        // Both lists are built before any channel is registered or unregistered.
        GArray<GChatRoom> subscriptions = chatManager.getChatRoomList();

        // Determine which channels should be subscribed and unsubscribed
        GVector<String> shouldSubscribe = new GVector<String>();
        GVector<String> shouldUnsubscribe = new GVector<String>();
        GHashtable<String, GPickup> available = new GHashtable<String, GPickup>();
        for (GPickup pickup : _pickups)
        {
            // Check if given room is registered
            String chatRoomId = pickup.getChatRoomId();
            if (chatRoomId != null)
            {
                // Check if needs to be added
                GChatRoom subscription = chatManager.getChatRoom(chatRoomId);
                if (subscription == null) {
                    shouldSubscribe.addElement(chatRoomId);
                }

                // Remember this pickup
                available.put(chatRoomId, pickup);
            }
        }

        // Check each subscription for unsubscribe
        for (GChatRoom subscription : subscriptions)
        {
            // Check if given subscription should be removed
            String chatRoomId = subscription.getName();
            if (chatRoomId != null)
            {
                // Check if such room still exists
                GPickup pickup = available.get(chatRoomId);
                // Any room in the chat manager's list with no current pickup is unregistered,
                // whichever code registered it.
                if (pickup == null) {
                    shouldUnsubscribe.addElement(chatRoomId);
                }
            }
        }

        // Subscribe, unsubscribe
        for (String channelName : shouldSubscribe) {
            chatManager.registerChannel(channelName);
        }
        for (String channelName : shouldUnsubscribe) {
            chatManager.unregisterChannel(channelName);
        }
    }

    /*
     * Callback, command to fetch pickup successfully completed.
     */
    protected void pickupLoaded(GPickup serverPickup)
    {
        long myAgentId = _enRouteManager.getSelfAgent().getId();

        // Check if pickup already exists
        GPickup current = findPickupById(serverPickup.getId());
        if (current != null)
        {
            // Pickup already in the list, lets check its phase
            String oldPhase = current.getPhase();
            long oldAgentId = current.getAgentId();
            // The local pickup's messages must be non-null. The count is taken before the merge,
            // so a change in length raises the messages event below.
            int oldMessagesCount = current.getMessages().length();

            // GPickup already exists, simply update existing pickup
            GPickupPrivate gpp = (GPickupPrivate)current;
            // Merging comes before the keep check, so the decision to keep or drop uses the
            // server's phase.
            gpp.merge(serverPickup);

            // Drop the pickup if its phase is no longer fetched
            if (!shouldKeepPickupWithPhase(gpp.getPhase())) {
                // removePickup already rebuilds the index and fires pickupsChanged. The method
                // returns before any of the per-pickup events below.
                removePickup(gpp);
                updateChatRoomRegistrations();
                return;
            }

            // Check phase
            if (!gpp.getPhase().equals(oldPhase))
            {
                // Phase changed, accepted when it became live
                pickupPhaseUpdated(gpp);
                if (EnRouteConstants.PHASE_PROPERTY_LIVE().equals(gpp.getPhase())) {
                    pickupAccepted(gpp);
                }
            }

            // Check agent reassignment
            if (oldAgentId != gpp.getAgentId())
            {
                // Agent changed
                pickupAssigned(gpp);

                // Check if assigned to current agent
                if (gpp.getAgentId() == myAgentId) {
                    // Each notification is posted only when its side of the change is this agent.
                    // A move between two other agents posts neither.
                    spreadAssignedNotification(gpp);
                }

                // Check if unassigned from current agent
                if (oldAgentId == myAgentId) {
                    spreadUnassignedNotification(gpp);
                }
            }

            // Check messages count
            if (oldMessagesCount != gpp.getMessages().length()) {
                pickupMessagesChanged(gpp);
            }

            // Pickup was changed, could be phase change or nothing
            // in any case, always call it, we will control listener
            // reaction on the listener side
            pickupChanged(gpp);
        }
        else
        {
            // Ignore the pickup if its phase is not fetched
            if (!shouldKeepPickupWithPhase(serverPickup.getPhase())) {
                return;
            }

            // New pickup was found on the server, just add it to the list
            _pickups.addElement(serverPickup);
            // The index is rebuilt right after the add, so listeners of the events below can find
            // the new pickup by id.
            updatePickupsIndex(_pickups);

            // Check phase
            if (EnRouteConstants.PHASE_PROPERTY_LIVE().equals(serverPickup.getPhase())) {
                pickupAccepted(serverPickup);
            }

            // Check agent
            if (-1 != serverPickup.getAgentId())
            {
                // Agent changed
                pickupAssigned(serverPickup);

                // Check if assigned to current agent
                if (serverPickup.getAgentId() == myAgentId) {
                    // For a new pickup, any agent id other than -1 fires the assigned event. There
                    // is no previous agent, so no unassigned notification is posted.
                    spreadAssignedNotification(serverPickup);
                }
            }

            // Pickup was changed, could be phase change or nothing
            // in any case, always call it, we will control listener
            // reaction on the listener side
            pickupChanged(serverPickup);
        }

        // Update chat room subscriptions
        updateChatRoomRegistrations();

        // Pickups were changed
        pickupsChanged();
    }

    /*
     * Spreads that pickup has changed assigned agent to current agent.
     */
    private void spreadAssignedNotification(GPickup pickup)
    {
        GPrimitive data = CoreFactory.createPrimitive(2);
        data.put(Helpers.staticString("name"), Helpers.staticString("pickup_assigned"));
        data.put(Helpers.staticString("pickup_id"), pickup.getId());
        data.put(Helpers.staticString("phase"), pickup.getPhase());
        data.put(Helpers.staticString("agent_id"), pickup.getAgentId());
        _enRouteManager.postNotification(data);
    }

    /*
     * Spreads that pickup has changed assigned agent from current agent.
     */
    private void spreadUnassignedNotification(GPickup pickup)
    {
        GPrimitive data = CoreFactory.createPrimitive(2);
        data.put(Helpers.staticString("name"), Helpers.staticString("pickup_unassigned"));
        data.put(Helpers.staticString("pickup_id"), pickup.getId());
        data.put(Helpers.staticString("phase"), pickup.getPhase());
        data.put(Helpers.staticString("agent_id"), pickup.getAgentId());
        _enRouteManager.postNotification(data);
    }

    /*
     * Checks if given phase is valid. Only valid phases
     * can be processed, otherwise they will be skipped
     * from processing.
     */
    private boolean isPhaseValid(String phase)
    {
        // Phase can never be null
        if (phase == null) {
            return false;
        }

        // Check for supported phases
        if (EnRouteConstants.PHASE_PROPERTY_NEW().equals(phase)) {
            // The COMPLETING phase set locally during completion is not in this list, so
            // notifications carrying it are skipped.
            return true;
        }
        if (EnRouteConstants.PHASE_PROPERTY_READY().equals(phase)) {
            return true;
        }
        if (EnRouteConstants.PHASE_PROPERTY_LIVE().equals(phase)) {
            return true;
        }
        if (EnRouteConstants.PHASE_PROPERTY_ARRIVED().equals(phase)) {
            return true;
        }
        if (EnRouteConstants.PHASE_PROPERTY_COMPLETED().equals(phase)) {
            return true;
        }
        if (EnRouteConstants.PHASE_PROPERTY_CANCELLED().equals(phase)) {
            return true;
        }
        if (EnRouteConstants.PHASE_PROPERTY_NOT_COMPLETED().equals(phase)) {
            return true;
        }

        // Unsupported phase
        return false;
    }

    /*
     * Server pickup completed.
     */
    protected void pickupCompletedHandler(GPickupPrivate pickup)
    {
        GPickupPrivate local = (GPickupPrivate)findPickupById(pickup.getId());
        if (local != null) {
            local.merge(pickup);
            // The completed event carries the local pickup the server object was merged into, as
            // the phase and assign handlers below do.
            pickupCompleted(local);
        }
    }

    /*
     * Server failed to complete pickup.
     */
    protected void pickupFailedToCompleteHandler(GPickupPrivate pickup, String reason)
    {
        GPickupPrivate local = (GPickupPrivate)findPickupById(pickup.getId());
        if (local != null)
        {
            // Reset phase
            local.setPhase(EnRouteConstants.PHASE_PROPERTY_NOT_COMPLETED());

            // Inform listeners
            pickupFailedToComplete(local, reason);
        }
    }

    /*
     * Local command to update phase.
     */
    protected void pickupPhaseUpdateHandler(GPickupPrivate serverPickup)
    {
        // Check if pickup already exists
        GPickupPrivate current = (GPickupPrivate)findPickupById(serverPickup.getId());
        if (current != null)
        {
            // GPickup already exists, simply update existing pickup
            current.merge(serverPickup);
            pickupPhaseUpdated(current);
            if (EnRouteConstants.PHASE_PROPERTY_LIVE().equals(serverPickup.getPhase())) {
                pickupAccepted(current);
            }
        }
    }

    /*
     * Local command to update assigned agent.
     */
    protected void pickupAssignHandler(GPickupPrivate serverPickup)
    {
        // Check if pickup already exists
        GPickupPrivate current = (GPickupPrivate)findPickupById(serverPickup.getId());
        if (current != null)
        {
            // GPickup already exists, simply update existing pickup
            current.merge(serverPickup);
            pickupAssigned(current);
        }
    }

    /*
     * Pickups failed to load.
     */
    protected void pickupFailedToLoad(String reason)
    {
    }

    /*
     * Fires pickups have changed event.
     */
    private void pickupsChanged()
    {
        // All pickup events use category 8 with a single-bit mask, from 1, 2 and 4 up to 8192, so
        // listeners can test or combine them bitwise.
        eventsOccurred(Helpers.wrapThis(this), 8, 1, null, null);
    }

    /*
     * Fires pickup with given id has changed.
     */
    private void pickupChanged(GPickup pickup)
    {
        eventsOccurred(Helpers.wrapThis(this), 8, 4096, pickup, null);
    }

    /*
     * Fires pickup with given id has been accepted.
     */
    private void pickupAccepted(GPickup pickup)
    {
        eventsOccurred(Helpers.wrapThis(this), 8, 2, pickup, null);
    }

    /*
     * Fires pickup with given id has been completed.
     */
    private void pickupCompleted(GPickup pickup)
    {
        eventsOccurred(Helpers.wrapThis(this), 8, 4, pickup, null);
    }

    /*
     * Fires pickup failed to complete.
     */
    private void pickupFailedToComplete(GPickup pickup, String reason)
    {
        eventsOccurred(Helpers.wrapThis(this), 8, 8, pickup, reason);
    }

    /*
     * Fires pickup phase update event.
     */
    private void pickupPhaseUpdated(GPickup pickup)
    {
        eventsOccurred(Helpers.wrapThis(this), 8, 16, pickup, null);
    }

    /*
     * Fires pickup phase update failed event.
     */
    private void pickupPhaseUpdateFailed(GPickup pickup, String reason)
    {
        eventsOccurred(Helpers.wrapThis(this), 8, 32, pickup, reason);
    }

    /*
     * Fires pickup assignment update event.
     */
    private void pickupAssigned(GPickup pickup)
    {
        eventsOccurred(Helpers.wrapThis(this), 8, 64, pickup, null);
    }

    /*
     * Fires pickup failed assignment update event.
     */
    private void pickupAssignFailed(GPickup pickup, String reason)
    {
        eventsOccurred(Helpers.wrapThis(this), 8, 128, pickup, reason);
    }

    /*
     * Fires pickup messages changed.
     */
    private void pickupMessagesChanged(GPickup pickup)
    {
        eventsOccurred(Helpers.wrapThis(this), 8, 2048, pickup, null);
    }

    /*
     * Fires that pickup chat messages changed.
     */
    private void pickupChatMessagesChanged(GPickup pickup)
    {
        eventsOccurred(Helpers.wrapThis(this), 8, 8192, pickup, null);
    }

    /*
     * Fires pickup is available to be shared.
     */
    private void pickupTicketAvailable(GPickup pickup)
    {
        eventsOccurred(Helpers.wrapThis(this), 8, 256, pickup, null);
    }

    @Override
    public boolean addListener(GListener cb)
    {
        // _commonSource is null after stop, so these calls report failure instead of throwing.
        if (_commonSource == null) return false;
        return _commonSource.addListener(cb);
    }

    @Override
    public boolean removeListener(GListener cb)
    {
        if (_commonSource == null) return false;
        return _commonSource.removeListener(cb);
    }

    @Override
    public GArray<GListener> getListeners()
    {
        if (_commonSource == null) return null;
        return _commonSource.getListeners();
    }

    @Override
    public void eventsOccurred(GSource source, int eventCategory, int eventMask, Object object, Object extra)
    {
        if (_commonSource == null) return;
        _commonSource.eventsOccurred(source, eventCategory, eventMask, object, extra);
    }

    /*
     * Comparator interface for pickups.
     */
    private interface GPickupComparator extends Comparator<GPickup>
    {
    }

    /*
     * Internal pickup comparator classes.
     */
    private static class PickupComparator implements GPickupComparator
    {
        public PickupComparator()
        {
        }

        @Override
        public int compare(GPickup lhs, GPickup rhs)
        {
            // Compare based on due time
            long due1 = lhs.getDueTime();
            long due2 = rhs.getDueTime();
            // Sorts ascending by due time. Explicit comparison instead of subtraction keeps large
            // long differences from overflowing the int result.
            if (due1 == due2)
            {
                return 0;
            }
            else if (due1 < due2)
            {
                return -1;
            }
            return 1;
        }
    }

    /*
     * Internal GPickup get call task listener.
     */
    private static class PickupGetTask extends ApiCall.ApiListenerBase
    {
        @Override
        public void complete(Object result, Object nextPageToken)
        {
            GPickup pickup = (GPickup)result;
            _pickupManager.pickupLoaded(pickup);
        }

        @Override
        public void failed(String status)
        {
            _pickupManager.pickupFailedToLoad(status);
        }

        public PickupGetTask(PickupManager pickupManager)
        {
            _enRouteManager = pickupManager._enRouteManager;
            _pickupManager = pickupManager;
        }

        private PickupManager _pickupManager;
    }

    /*
     * Internal GPickup phase update call task listener.
     */
    private static class PhaseUpdateTask extends ApiCall.ApiListenerBase
    {
        @Override
        public void complete(Object result, Object nextPageToken)
        {
            GPickupPrivate pickup = (GPickupPrivate)result;
            _pickupManager.pickupPhaseUpdateHandler(pickup);
        }

        @Override
        public void failed(String status)
        {
            // Failure events carry the pickup given when the call was made, since a failure brings
            // only a status.
            _pickupManager.pickupPhaseUpdateFailed(_pickup, status);
        }

        public PhaseUpdateTask(PickupManager pickupManager, GPickupPrivate pickup)
        {
            _enRouteManager = pickupManager._enRouteManager;
            _pickupManager = pickupManager;
            _pickup = pickup;
        }

        private PickupManager _pickupManager;
        private GPickupPrivate _pickup;
    }

    /*
     * Internal GPickup assign call task listener.
     */
    private static class PickupAssignTask extends ApiCall.ApiListenerBase
    {
        @Override
        public void complete(Object result, Object nextPageToken)
        {
            GPickupPrivate pickup = (GPickupPrivate)result;
            _pickupManager.pickupAssignHandler(pickup);
        }

        @Override
        public void failed(String status)
        {
            _pickupManager.pickupAssignFailed(_pickup, status);
        }

        public PickupAssignTask(PickupManager pickupManager, GPickupPrivate pickup)
        {
            _enRouteManager = pickupManager._enRouteManager;
            _pickupManager = pickupManager;
            _pickup = pickup;
        }

        private PickupManager _pickupManager;
        private GPickupPrivate _pickup;
    }

    /*
     * Internal list call task listener.
     */
    private static class PickupListTask extends ApiCall.ApiListenerBase
    {
        @Override
        public void complete(Object result, Object nextPageToken)
        {
            // A null page token marks the last page, and the result then goes to orgPickupsLoaded.
            // Otherwise the partial result is passed on as foundPickups to the next page request.
            if (nextPageToken == null)
            {
                @SuppressWarnings("unchecked")
                GArray<GPickup> arrived = (GArray<GPickup>)result;
                // _fetchIndividual carries the reloadFetchedPickups value chosen when the refresh
                // started.
                _pickupManager.orgPickupsLoaded(arrived, _fetchIndividual);
            }
            else
            {
                String pageToken = (String)nextPageToken;
                @SuppressWarnings("unchecked")
                GVector<GPickup> intermediateResult = (GVector<GPickup>)result;
                _pickupManager.loadNextPickupsPage(intermediateResult, _phaseParameter, pageToken, _finalPickups, _fetchIndividual);
            }
        }

        @Override
        public void failed(String status)
        {
            _pickupManager.orgPickupsFailedToLoad(status);
        }

        public PickupListTask(PickupManager pickupManager, boolean finalPickups, String phaseParameter, boolean fetchIndividual)
        {
            _enRouteManager = pickupManager._enRouteManager;
            _pickupManager = pickupManager;
            _finalPickups = finalPickups;
            _fetchIndividual = fetchIndividual;
            _phaseParameter = phaseParameter;
        }

        private PickupManager _pickupManager;
        private boolean _finalPickups;
        private boolean _fetchIndividual;
        private String _phaseParameter;
    }

    /*
     * Internal complete call task listener.
     */
    private static class CompleteTask extends ApiCall.ApiListenerBase
    {
        @Override
        public void complete(Object result, Object nextPageToken)
        {
            GPickupPrivate pickup = (GPickupPrivate)result;
            _pickupManager.pickupCompletedHandler(pickup);
        }

        @Override
        public void failed(String status)
        {
            _pickupManager.pickupFailedToCompleteHandler(_pickup, status);
        }

        public CompleteTask(PickupManager pickupManager, GPickupPrivate pickup)
        {
            _enRouteManager = pickupManager._enRouteManager;
            _pickupManager = pickupManager;
            _pickup = pickup;
        }

        private PickupManager _pickupManager;
        private GPickupPrivate _pickup;
    }

    // Internal members
    private GVector<GPickup> _pickups;
    private GHashtable<String, GPickup> _pickupsIndex;
    private Comparator<GPickup> _pickupComparator;
    private GEnRouteManagerPrivate _enRouteManager;
    private GSource _commonSource;
    private boolean _started;
    private boolean _refreshing;
    private GVector<GPickup> _loadedPickups;
    private int _loadCount;
    private long _finalLookbackTime;
    private PickupTicketListener _pickupTicketListener;
    private PickupChatMessagesListener _pickupChatMessagesListener;
}
