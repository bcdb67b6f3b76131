/*
 * Keeps a card's stored activity, members, invites and objects in step with the server. sync
 * handles a pushed card primitive directly, where a member state update refetches that member, or
 * else requests events through fetchEvents. Only one event request runs at a time; a sync during a
 * fetch is deferred and replayed with FLAG_SYNC_ALL. With FLAG_SYNC_ALL, received events go into
 * an EventBatch that dedupes ids and applies removals at once. The batch then fetches single
 * entities or has CardFetchJob reload whole collections, and its pendingCount holds back
 * declined-request notices until member fetches and the card job finish.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GEventListener;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class CardSync2 extends CallbackJob
{
    /**
     * Queries a time window ending now, capped at 128 events, instead of continuing from the
     * latest synced event.
     */
    public static final int FLAG_LOOKBACK = 0x0001;
    /**
     * Drops all stored events before the received ones are added.
     */
    public static final int FLAG_CLEAR_EVENTS = 0x0002;
    /**
     * Queues refetches of the members, invites and objects that the received events name.
     */
    public static final int FLAG_SYNC_ALL = 0x0004;

    /**
     * Reads one member of a card by id; there is no query string, so url returns false.
     */
    private static class CardMemberEndpoint extends Request
    {
        public CardMemberEndpoint(ResponseListener responseListener, String cardId, String memberId)
        {
            listener = responseListener;

            m_cardId = cardId;
            m_memberId = memberId;
        }

        @Override
        public int methodType()
        {
            return 1;
        }

        @Override
        public boolean url(StringBuilder sb)
        {
            sb.append("cards/");
            sb.append(m_cardId);
            sb.append("/members/");
            sb.append(m_memberId);

            return false;
        }

        private String m_cardId;
        private String m_memberId;
    };

    /**
     * Collects the work produced by one events response. The three tables are keyed by entity id,
     * so several events for one id lead to a single fetch. pendingCount counts outstanding work
     * that must finish before notifyRequests runs over requestEvents.
     */
    private static class EventBatch implements GCommon
    {
        public boolean cardModified = false;
        public GHashtable<String, GCardEvent> memberEvents = new GHashtable<String, GCardEvent>();
        public GHashtable<String, GCardEvent> inviteEvents = new GHashtable<String, GCardEvent>();
        public GHashtable<String, GCardEvent> objectEvents = new GHashtable<String, GCardEvent>();
        public GVector<GCardEvent> requestEvents = new GVector<GCardEvent>();
        public int pendingCount = 0;
    }

    /**
     * Fetches one member and applies it to the card. It counts itself into the batch on
     * construction and leaves the batch on success and on error alike, so a failed fetch does not
     * hold back notifyRequests. With a null batch, both steps do nothing.
     */
    private static class MemberFetchCallback extends CardJobCallback<CardSync2>
    {
        public MemberFetchCallback(CardSync2 obj, String memberId, EventBatch batch)
        {
            setOwner(obj);

            m_memberId = memberId;
            m_batch = batch;

            owner.beginBatch(m_batch);
        }

        @Override
        public void onSuccess(Request request, GPrimitive payload)
        {
            owner.updateMember(m_memberId, payload);
            owner.endBatch(m_batch);
        }

        @Override
        public void onError(Request request, String error)
        {
            // Other errors only release the batch.
            if (error.equals("invalid_access")) {
                owner.handleInvalidAccess();
            }

            owner.endBatch(m_batch);
        }

        private String m_memberId;
        private EventBatch m_batch;
    };

    /**
     * Reads one invite of a card by id, with no query string.
     */
    private static class CardInviteEndpoint extends Request
    {
        public CardInviteEndpoint(ResponseListener responseListener, String cardId, String inviteId)
        {
            listener = responseListener;

            m_cardId = cardId;
            m_inviteId = inviteId;
        }

        @Override
        public int methodType()
        {
            return 1;
        }

        @Override
        public boolean url(StringBuilder sb)
        {
            sb.append("cards/");
            sb.append(m_cardId);
            sb.append("/invites/");
            sb.append(m_inviteId);

            return false;
        }

        private String m_cardId;
        private String m_inviteId;
    };

    /**
     * Fetches one invite and applies it. It takes no batch, so request notifications do not wait
     * for it, and errors other than invalid_access are dropped.
     */
    private static class InviteFetchCallback extends CardJobCallback<CardSync2>
    {
        public InviteFetchCallback(CardSync2 obj, String inviteId)
        {
            setOwner(obj);
            m_inviteId = inviteId;
        }

        @Override
        public void onSuccess(Request request, GPrimitive payload)
        {
            owner.updateInvite(m_inviteId, payload);
        }

        @Override
        public void onError(Request request, String error)
        {
            if (error.equals("invalid_access"))
                owner.handleInvalidAccess();
        }

        private String m_inviteId;
    };

    /**
     * Reads one card object by id, with no query string.
     */
    private static class CardObjectEndpoint extends Request
    {
        public CardObjectEndpoint(ResponseListener responseListener, String cardId, String objectId)
        {
            listener = responseListener;

            m_cardId = cardId;
            m_objectId = objectId;
        }

        @Override
        public int methodType()
        {
            return 1;
        }

        @Override
        public boolean url(StringBuilder sb)
        {
            sb.append("cards/");
            sb.append(m_cardId);
            sb.append("/objects/");
            sb.append(m_objectId);

            return false;
        }

        private String m_cardId;
        private String m_objectId;
    };

    /**
     * Works like InviteFetchCallback, for one card object.
     */
    private static class ObjectFetchCallback extends CardJobCallback<CardSync2>
    {
        public ObjectFetchCallback(CardSync2 obj, String objectId)
        {
            setOwner(obj);
            m_objectId = objectId;
        }

        @Override
        public void onSuccess(Request request, GPrimitive payload)
        {
            owner.updateObject(m_objectId, payload);
        }

        @Override
        public void onError(Request request, String error)
        {
            if (error.equals("invalid_access"))
                owner.handleInvalidAccess();
        }

        private String m_objectId;
    };

    /**
     * Holds the batch open while a CardFetchJob runs and releases it once the job reports the card
     * ready.
     */
    private static class BatchCompleteListener implements CardFetchJob.CardListener
    {
        public BatchCompleteListener(CardSync2 sync, EventBatch batch)
        {
            m_sync = sync;
            m_batch = batch;

            m_sync.beginBatch(m_batch);
        }

        @Override
        public void onCardReady(GCardPrivate card)
        {
            m_sync.endBatch(m_batch);
        }

        private CardSync2 m_sync;
        private EventBatch m_batch;
    };

    /**
     * Receives the events response. too_many_events switches to a full card reload, while any
     * other error except invalid_access clears the fetch state so the next fetchEvents call is not
     * deferred.
     */
    private static class EventsFetchCallback extends CardJobCallback<CardSync2>
    {
        public EventsFetchCallback(CardSync2 obj)
        {
            setOwner(obj);
        }

        @Override
        public void onSuccess(Request request, GPrimitive payload)
        {
            owner.onEventsReceived(payload);
        }

        @Override
        public void onError(Request request, String error)
        {
            if (error.equals("invalid_access")) {
                owner.handleInvalidAccess();
            } else if (error.equals("too_many_events")) {
                owner.onTooManyEvents();
            } else {
                owner.resetFetchState();
            }
        }
    };

    /**
     * Syncs a card the caller already holds. m_prim stays null, so sync always requests events.
     */
    public CardSync2(GBrirotoPrivate briroto, GCardPrivate card)
    {
        m_briroto = briroto;
        m_manager = m_briroto.getCardManagerPrivate();
        m_card = card;
        m_activity = m_card.getActivity();
    }

    /**
     * Syncs from a pushed card primitive. If loadCard finds no matching card, m_card stays null
     * and sync does nothing.
     */
    public CardSync2(GBrirotoPrivate briroto, GPrimitive primitive)
    {
        m_briroto = briroto;
        m_manager = m_briroto.getCardManagerPrivate();
        loadCard(primitive);
    }

    public void sync(int flags)
    {
        if (m_card == null) {
            return;
        }

        // Only the primitive constructor sets m_prim.
        GPrimitive prim = m_prim;
        if (prim != null) {
            // We have an explicit card primitive to sync from, so deal with it
            if (handleLocalUpdate(prim)) {
                return;
            }
        }

        fetchEvents(flags);
    }

    /**
     * Returns true when the primitive was handled here and no event request should follow. Only
     * member_state_updated is handled: a body or member id that is missing is swallowed by
     * returning true, and a valid one refetches that single member. An empty or other type returns
     * false, so sync fetches events.
     */
    private boolean handleLocalUpdate(GPrimitive prim)
    {
        boolean ret = false;

        if (Helpers.isEmpty(m_type)) {
            return ret;
        }

        if (m_type.equals("member_state_updated")) {
            GPrimitive body = prim.get(Helpers.staticString("body"));
            if (body == null) {
                return true;
            }

            String memberId = body.getString(Helpers.staticString("member_id"));
            if (Helpers.isEmpty(memberId)) {
                return true;
            }

            // The null batch makes this fetch skip request notification.
            CardMemberEndpoint ep = new CardMemberEndpoint(new MemberFetchCallback(Helpers.wrapThis(this), memberId, null), m_card.getId(), memberId);
            m_briroto.getServerPost().invokeEndpoint(ep, true, true);

            ret = true;
        }

        return ret;
    }

    /**
     * Records the primitive even when its body is missing, but m_type is read only once a card id
     * is present. Example: a body with type member_state_updated and an unknown card id sets
     * m_type yet leaves m_card null.
     */
    private void loadCard(GPrimitive prim)
    {
        m_prim = prim;
        GPrimitive body = prim.get(Helpers.staticString("body"));
        if (body == null)
            return;

        String cardId = body.getString(Helpers.staticString("card_id"));
        if (Helpers.isEmpty(cardId)) {
            return;
        }

        m_type = body.getString(Helpers.staticString("type"));
        m_card = m_manager.findCardByCardId(cardId);
        if (m_card == null) {
            return;
        }

        m_activity = m_card.getActivity();
    }

    /**
     * Handles a successful events response, using the flags stored when the request was made.
     */
    private void onEventsReceived(GPrimitive payload)
    {
        // Parse the card events response from the server
        GVector<GCardEvent> events = new GVector<GCardEvent>();
        CardDecoder.decodeEvents(events, payload);

        // Clear all events if needed
        if ((m_fetchFlags & FLAG_CLEAR_EVENTS) != 0) {
            m_activity.clearEvents();
        }

        // Add the newly received events into the current set
        m_activity.addEvents(events);
        // fetchEvents without FLAG_LOOKBACK reads getLatestSynched for its min_time, so this call
        // decides where the next incremental fetch starts.
        m_activity.updateLatestSynced();

        // Sync all entities if needed
        if ((m_fetchFlags & FLAG_SYNC_ALL) != 0) {
            EventBatch batch = new EventBatch();

            int count = events.size();
            // Walks from the last decoded event to the first, so an event at a lower index is
            // applied after one at a higher index. Example: member_added at index 2 queues a
            // fetch, and member_removed for the same id at index 0 then removes it from the table.
            for (int i = (count - 1) ; i >= 0 ; --i) {
                GCardEvent event = events.elementAt(i);
                queueEvent(event, batch);
            }

            // Requests are sent only after every event is queued, so removals later in the walk
            // have already pruned the tables.
            flushBatch(batch);
        }

        // Mark activity as synched
        m_activity.setSynced(true);
        // Fetching is cleared before the needToFetch check so that the follow-up fetchEvents call
        // is not itself deferred.
        m_activity.setFetching(false);

        // Check if we need to fetch events again
        if (m_activity.needToFetch()) {
            m_activity.setNeedToFetch(false);
            // A sync deferred during this fetch is replayed here with FLAG_SYNC_ALL; the flags
            // passed to that sync are not kept.
            fetchEvents(FLAG_SYNC_ALL);
        }
    }

    private void onTooManyEvents()
    {
        // Fetching is cleared first so the fetchEvents call below is not deferred. The card job
        // refreshes every collection, so the event refetch only clears and reloads the capped
        // lookback window of events, without FLAG_SYNC_ALL.
        m_activity.setFetching(false);
        m_activity.setNeedToFetch(false);

        CardFetchJob job = new CardFetchJob(m_briroto, m_card, true, true, true);
        job.start();

        fetchEvents(FLAG_LOOKBACK | FLAG_CLEAR_EVENTS);
    }

    /**
     * Clears fetching after a failed request and drops any deferred sync, so the next sync starts
     * a new request.
     */
    private void resetFetchState()
    {
        m_activity.setFetching(false);
        m_activity.setNeedToFetch(false);
    }

    /**
     * Starts one events request. m_fetchFlags is stored here and read when the response arrives;
     * the isFetching guard keeps a single request in flight, so the stored flags match it.
     */
    private void fetchEvents(int flags)
    {
        // Defer if a fetch is already running
        if (m_activity.isFetching()) {
            m_activity.setNeedToFetch(true);
            return;
        }

        m_fetchFlags = flags;
        m_activity.setFetching(true);

        // Build query params
        String order = Helpers.staticString("newest");
        long min_time = -1;
        long max_time = -1;
        String type = null;
        String after_activity = null;
        long limit = -1;

        if ((m_fetchFlags & FLAG_LOOKBACK) != 0) {
            // Look back from the current time if enabled
            if (m_briroto.getCardActivityLookbackEnabled()) {
                long lookback = m_briroto.getCardActivityLookback();
                // Example: time 10000 and lookback 3000 give min_time 7000. With lookback
                // disabled, min_time stays -1 but the 128 limit still applies.
                min_time = m_briroto.getTime() - lookback;
            }
            limit = 128L;
        } else {
            // Continue from the latest synced event
            GCardEvent event = m_activity.getLatestSynched();
            if (event != null) {
                // Without a synced event, min_time stays -1.
                min_time = event.getCreatedTime();
            }
        }

        // Make the request
        CardActivityRequest ep = new CardActivityRequest
        (
            new EventsFetchCallback(Helpers.wrapThis(this)),
            m_card,
            min_time,
            max_time,
            type,
            after_activity,
            limit,
            order
        );

        m_briroto.getServerPost().invokeEndpoint(ep, true, true);
    }

    /**
     * Routes one event into the batch. Additions, updates and sharing or request starts queue a
     * fetch; removals act on the card at once; declined requests wait for notifyRequests;
     * card_modified forces a card fetch. member_stopped_sharing and unrecognised types change
     * nothing.
     */
    private void queueEvent(GCardEvent event, EventBatch batch)
    {
        String type = event.getType();

        if (type.equals("card_modified")) {
            batch.cardModified = true;
        } else if (type.equals("member_added")) {
            queueMember(event, batch);
        } else if (type.equals("member_removed")) {
            queueMemberRemoval(event, batch);
        } else if (type.equals("member_state_updated")) {
            queueMember(event, batch);
        } else if (type.equals("invite_added")) {
            queueInvite(event, batch);
        } else if (type.equals("invite_removed")) {
            queueInviteRemoval(event, batch);
        } else if (type.equals("object_added")) {
            queueObject(event, batch);
        } else if (type.equals("object_updated")) {
            queueObject(event, batch);
        } else if (type.equals("object_removed")) {
            queueObjectRemoval(event, batch);
        } else if (type.equals("member_started_sharing")) {
            queueMember(event, batch);
        } else if (type.equals("member_stopped_sharing")) {
            // No action needed
        } else if (type.equals("member_started_requesting")) {
            queueMember(event, batch);
        } else if (type.equals("member_stopped_requesting")) {
            queueRequestRemoval(event, batch);
        } else if (type.equals("member_declined_request")) {
            batch.requestEvents.addElement(event);
        }
    }

    private void queueMember(GCardEvent event, EventBatch batch)
    {
        String memberId = resolveMemberId(event);
        if (Helpers.isEmpty(memberId)) {
            return;
        }

        // A later event for the same id replaces the earlier one; only the key is used when
        // fetching.
        batch.memberEvents.put(memberId, event);
    }

    /**
     * Removing the id from the table cancels a fetch queued earlier in this batch, and the card
     * drops the member at once.
     */
    private void queueMemberRemoval(GCardEvent event, EventBatch batch)
    {
        String memberId = resolveMemberId(event);
        if (Helpers.isEmpty(memberId)) {
            return;
        }

        // Remove from batch
        batch.memberEvents.remove(memberId);

        // Remove from the card
        GCardMemberPrivate member = m_card.findMemberByMemberId(memberId);
        if (member != null) {
            m_card.removeMember(member);
        }
    }

    /**
     * Applies fetched member data, creating the member when the card lacks it. A new member is
     * decoded before addMember, so it joins the card already populated.
     */
    private void updateMember(String memberId, GPrimitive payload)
    {
        boolean added = false;
        GCardMemberPrivate member = m_card.findMemberByMemberId(memberId);
        if (member == null) {
            member = LibFactory.createCardMember();
            added = true;
        }

        CardDecoder.decodeMember(member, payload);

        if (added) {
            m_card.addMember(member);
        }
    }

    /**
     * Clears the member's pending request right away instead of refetching; it does nothing when
     * the id is empty or the card has no such member.
     */
    private void queueRequestRemoval(GCardEvent event, EventBatch batch)
    {
        String memberId = resolveMemberId(event);
        if (Helpers.isEmpty(memberId)) {
            return;
        }

        GCardMemberPrivate member = m_card.findMemberByMemberId(memberId);
        if (member == null) {
            return;
        }

        member.setRequest(null);
    }

    /**
     * Runs once the batch's pendingCount reaches zero, so the member fetches have already updated
     * the card. For each declined-request event it decodes the ticket, takes the event's own
     * member as source and the ticket's member as target, and skips the event when any of these is
     * missing.
     */
    private void notifyRequests(EventBatch batch)
    {
        int count = batch.requestEvents.size();
        for (int i = 0 ; i < count ; ++i) {
            // Get the event
            GCardEvent event = batch.requestEvents.elementAt(i);
            GCardTicket ticket = CardDecoder.decodeTicket(event.getData());
            if (ticket == null) {
                continue;
            }

            // Look up source member
            GEventListener src = m_card.findMemberByMemberId(event.getCardMemberId());
            if (src == null) {
                continue;
            }

            // Look up target member
            GCardMember target = m_card.findMemberByMemberId(ticket.getCardMemberId());
            if (target == null) {
                continue;
            }

            // Validate ticket
            GCardTicket request = target.getRequest();
            // The source is notified only while the target still holds a request with the same
            // invite code as the decoded ticket.
            if ((request == null) || !Helpers.safeEquals(ticket.getInviteCode(), request.getInviteCode())) {
                continue;
            }

            // Notify source member
            GCardMemberTicketPrivate memberTicket = LibFactory.createCardMemberTicket();
            memberTicket.setCardMember((GCardMemberPrivate)src);
            // The notice carries the target's current request object, not the decoded ticket.
            memberTicket.setCardTicket((GCardTicketPrivate)request);
            src.eventsOccurred(m_briroto, 24, 128, memberTicket);
        }
    }

    /**
     * Queues an invite fetch keyed by invite_id from the event data; events without data or an id
     * are ignored.
     */
    private void queueInvite(GCardEvent event, EventBatch batch)
    {
        GPrimitive data = event.getData();
        if (data == null) {
            return;
        }

        String inviteId = data.getString(Helpers.staticString("invite_id"));
        if (Helpers.isEmpty(inviteId)) {
            return;
        }

        batch.inviteEvents.put(inviteId, event);
    }

    private void queueInviteRemoval(GCardEvent event, EventBatch batch)
    {
        GPrimitive data = event.getData();
        if (data == null) {
            return;
        }

        String inviteId = data.getString(Helpers.staticString("invite_id"));
        if (Helpers.isEmpty(inviteId)) {
            return;
        }

        // Cancels a fetch queued earlier in this batch, then removes the invite from the card
        // immediately.
        batch.inviteEvents.remove(inviteId);

        GCardInvitePrivate invite = m_card.findInviteByInviteId(inviteId);
        if (invite != null) {
            m_card.removeInvite(invite);
        }
    }

    /**
     * Uses the same find-or-create order as updateMember, for invites.
     */
    private void updateInvite(String inviteId, GPrimitive payload)
    {
        boolean added = false;
        GCardInvitePrivate invite = m_card.findInviteByInviteId(inviteId);
        if (invite == null) {
            invite = LibFactory.createCardInvite();
            added = true;
        }

        CardDecoder.decodeInvite(invite, payload);

        if (added) {
            m_card.addInvite(invite);
        }
    }

    private void queueObject(GCardEvent event, EventBatch batch)
    {
        GPrimitive data = event.getData();
        if (data == null) {
            return;
        }

        String objectId = data.getString(Helpers.staticString("object_id"));
        if (Helpers.isEmpty(objectId)) {
            return;
        }

        batch.objectEvents.put(objectId, event);
    }

    private void queueObjectRemoval(GCardEvent event, EventBatch batch)
    {
        GPrimitive data = event.getData();
        if (data == null) {
            return;
        }

        String objectId = data.getString(Helpers.staticString("object_id"));
        if (Helpers.isEmpty(objectId)) {
            return;
        }

        batch.objectEvents.remove(objectId);

        GCardObjectPrivate object = m_card.findObjectByObjectId(objectId);
        if (object != null) {
            m_card.removeObject(object);
        }
    }

    private void updateObject(String objectId, GPrimitive payload)
    {
        boolean added = false;
        GCardObjectPrivate object = m_card.findObjectByObjectId(objectId);
        if (object == null) {
            // A new object is built from the payload, decoded, and only then added to the card.
            object = CardDecoder.createObject(payload);
            added = true;
        }

        CardDecoder.decodeObject(object, payload);

        if (added) {
            m_card.addObject(object);
        }
    }

    /**
     * Prefers member_id from the event data and falls back to the event's own card member id when
     * that is absent or empty.
     */
    private String resolveMemberId(GCardEvent event)
    {
        // Try to derive the member id from the event data
        String memberId = null;
        GPrimitive data = event.getData();
        if (data != null) {
            memberId = data.getString(Helpers.staticString("member_id"));
        }

        // Last ditch, try to get the member id from the event metadata
        if (Helpers.isEmpty(memberId)) {
            memberId = event.getCardMemberId();
        }

        return memberId;
    }

    /**
     * A null batch, as used by the member fetch in handleLocalUpdate, is not counted.
     */
    private void beginBatch(EventBatch batch)
    {
        if (batch == null)
            return;

        ++batch.pendingCount;
    }

    private void endBatch(EventBatch batch)
    {
        if (batch == null) {
            return;
        }

        --batch.pendingCount;
        // Example: flushBatch holds 1, two member fetches add 2 and the card job adds 1.
        // notifyRequests runs only when the fourth endBatch brings the count to 0.
        if (batch.pendingCount == 0) {
            notifyRequests(batch);
        }
    }

    /**
     * Takes its own hold first, so a fetch that completes while later requests are still being
     * created cannot bring the count to zero early.
     */
    private void flushBatch(EventBatch batch)
    {
        beginBatch(batch);

        boolean allMembers = true;
        boolean allInvites = true;
        boolean allObjects = true;

        // Examine members
        if ((batch.memberEvents.size() * 3) < m_card.getMembers().length()) {
            Enumeration<String> keys = batch.memberEvents.keys();
            while (keys.hasMoreElements()) {
                String memberId = keys.nextElement();

                CardMemberEndpoint ep = new CardMemberEndpoint(new MemberFetchCallback(Helpers.wrapThis(this), memberId, batch), m_card.getId(), memberId);
                m_briroto.getServerPost().invokeEndpoint(ep, true, true);
            }

            allMembers = false;
        }

        // Examine invites
        if ((batch.inviteEvents.size() * 3) < m_card.getInvites().length()) {
            Enumeration<String> keys = batch.inviteEvents.keys();
            while (keys.hasMoreElements()) {
                String inviteId = keys.nextElement();

                CardInviteEndpoint ep = new CardInviteEndpoint(new InviteFetchCallback(Helpers.wrapThis(this), inviteId), m_card.getId(), inviteId);
                m_briroto.getServerPost().invokeEndpoint(ep, true, true);
            }

            allInvites = false;
        }

        // Examine objects
        if ((batch.objectEvents.size() * 3) < m_card.getObjects().length()) {
            Enumeration<String> keys = batch.objectEvents.keys();
            while (keys.hasMoreElements()) {
                String objectId = keys.nextElement();

                CardObjectEndpoint ep = new CardObjectEndpoint(new ObjectFetchCallback(Helpers.wrapThis(this), objectId), m_card.getId(), objectId);
                m_briroto.getServerPost().invokeEndpoint(ep, true, true);
            }

            allObjects = false;
        }

        // Fetch the card when it changed or a whole collection needs refreshing
        if (batch.cardModified || allMembers || allInvites || allObjects) {
            CardFetchJob job = new CardFetchJob(m_briroto, m_card, allMembers, allInvites, allObjects);
            job.setListener(new BatchCompleteListener(Helpers.wrapThis(this), batch));
            job.start();
        }

        // Releases flushBatch's own hold. When nothing else was started, this runs notifyRequests
        // right away.
        endBatch(batch);
    }

    private GCardManagerPrivate m_manager;
    private GCardActivityPrivate m_activity;

    private GPrimitive m_prim;
    private String m_type;

    /**
     * Flags of the request in flight, read back in onEventsReceived.
     */
    private int m_fetchFlags;
}
