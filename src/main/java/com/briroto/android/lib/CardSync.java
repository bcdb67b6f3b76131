package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Fetches the card list, marks the card manager synced, and expires active tickets whose card is
 * gone.
 */
class CardSync extends CallbackJob {
    public CardSync(GBrirotoPrivate briroto) {
        m_briroto = briroto;
        m_cardManager = briroto.getCardManagerPrivate();
    }

    public void start() {
        // grab config
        GConfigPrivate config = m_briroto.getConfigPrivate();

        // if accounts are not linked and no card has been created
        if (!config.areAccountsLinked() && !config.hasCardBeenCreated()) {
            // With nothing to fetch, null skips decoding. The list is still marked synced, and
            // tickets are checked against the cards the manager already holds.
            onCardsFetched(null);
            return;
        }

        // request the card list
        CardsListRequest request = new CardsListRequest(new CardSyncCallback(Helpers.wrapThis(this)));
        m_briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    private void setSynced(boolean synced) {
        // indicate sync status to the card manager
        m_cardManager.setSynced(synced);
    }

    private void onCardsFetched(GPrimitive cardsList) {
        // if we've got data, process it
        if (null != cardsList) {
            // decode them
            CardDecoder.decode(m_cardManager, cardsList);

            // no cards at all, so no card is created
            if (cardsList.size() == 0) {
                // Clearing the flag means later syncs skip the request unless accounts are linked.
                m_briroto.getConfigPrivate().setCardCreated(false);
            }
        }

        // mark the card list as synced
        setSynced(true);

        // with the cards now retrieved, go through active tickets and expire any that are
        // associated with cards we no longer have
        expireStaleTickets();
    }

    private void expireStaleTickets() {
        // grab all of the tickets this account knows about
        GArray<GTicket> tickets = m_briroto.getHistoryManager().getTickets();
        // Inactive tickets are skipped, as history may not be sorted yet.
        int count = tickets.length();

        // go through history
        for (int i = 0; i < count; ++i) {
            // grab next
            GTicket ticket = tickets.at(i);

            // archived tickets are skipped
            if (!ticket.isActive()) {
                continue;
            }

            // get card_id property for ticket
            GPrimitive val = ticket.getProperty(0L, Helpers.staticString("card_id"));
            if (null == val) {
                continue;
            }

            // grab card_id value
            String id = val.getString();
            if (Helpers.isEmpty(id)) {
                continue;
            }

            // if we've synchronized our card list with the backend, any card not found is stale
            if (null == m_cardManager.findCardByCardId(id)) {
                // Only reached after a successful or skipped fetch. A failed fetch never expires
                // tickets.
                ticket.expire();
            }
        }
    }

    private static class CardSyncCallback extends CardJobCallback<CardSync> {
        public CardSyncCallback(CardSync job) {
            setJob(job);
        }

        @Override
        public void onSuccess(Request request, GPrimitive result) {
            m_job.onCardsFetched(result);
        }

        @Override
        public void onFailure(Request request, String errorType) {
            m_job.setSynced(false);
        }
    }

    private GCardManagerPrivate        m_cardManager;
}
