package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

import java.util.Dictionary;
import java.util.Vector;

/**
 * Fetches the user's ticket list and hands it to the history manager when the server reports "ok".
 */
class TicketsEndpoint extends BaseEndpoint {
    /**
     * A ticket is only committed when the next ticket object starts or when the enclosing array
     * ends. Each parsed ticket therefore waits one step before reaching the list.
     */
    private static class TicketsResponseHandler extends JsonResponseHandler {
        public TicketsResponseHandler(GBrirotoPrivate briroto) {
            m_briroto = briroto;
            ticketList = new InternalStructs.TicketList();
        }

        @Override
        public boolean startObject(int type) {
            if (4 == type) {
                // Must run before m_currentItem is replaced, or the previous ticket would be lost.
                commitCurrentTicket();

                m_currentItem = new TicketDecoder.TicketHandler(parser);

                parser.pushHandler(m_currentItem, 1);
            }
            return true;
        }

        @Override
        public boolean endObject(int type) {
            if (1 == type) {
                parser.popHandler();
            }
            return true;
        }

        @Override
        public boolean endArray(int type) {
            if (3 == type) {
                // Commits the final ticket, which no following startObject would commit.
                commitCurrentTicket();
            }
            return true;
        }

        @Override
        public boolean primitive(int type, GJsonPrimitive primitive) {
            if (1 == type) {
                if (key.equals("result")) {
                    status = primitive.ownString(true);
                }
            } else if (2 == type) {
                if (key.equals("time")) {
                    time = primitive.getLong();
                } else if (key.equals("error")) {
                    error = primitive.ownString(true);
                } else if (key.equals("error_detail")) {
                    errorDetail = primitive.ownString(true);
                }
            }
            return true;
        }

        private void commitCurrentTicket() {
            if (null == m_currentItem) {
                return;
            }
            
            GTicket ticket = m_currentItem.ticket;
            String id = ticket.getId();
            // Tickets without an id are neither listed nor indexed.
            if (Helpers.isEmpty(id)) {
                return;
            }

            ((Vector) ticketList.tickets).addElement(ticket);
            ((Dictionary) ticketList.ticketsById).put(id, ticket);

            // Only the user's own tickets raise maxTimestamp.
            if (ticket.isMine()) {
                ticketList.maxTimestamp = Math.max(ticketList.maxTimestamp, m_currentItem.timestamp);
            }
        }

        private GBrirotoPrivate               m_briroto;
        private TicketDecoder.TicketHandler   m_currentItem;

        public InternalStructs.TicketList ticketList;
    }

    public TicketsEndpoint(GBrirotoPrivate briroto, boolean includeInvites, long minEndTime) {
        // remember parameters
        m_briroto = briroto;
        m_includeInvites = includeInvites;
        m_minEndTime = minEndTime;

        // preprocess endpoint characteristics (HISTORY will result in a full history, otherwise active will be returned)
        m_historyRestored = m_briroto.isHistoryRestored();
        m_siblingsAllowed = m_briroto.areSiblingTicketsAllowed();
        m_viewersTracking = m_briroto.isInviteViewersTrackingEnabled();

        // allocate a response handler for this request
        m_handler = new TicketsResponseHandler(m_briroto);

        // the endpoint result points to the handler
        result = m_handler;
    }

    @Override
    public void cancel() {
        // replace the response handler, dropping any previous result
        m_handler = new TicketsResponseHandler(m_briroto);

        // and endpoint result now points to the new object
        result = m_handler;
    }

    @Override
    public boolean process() {
        // if everything was fine
        if (m_handler.status.equals("ok")) {
            // grab the minimum end time for this operation
            m_handler.ticketList.minEndTime = m_minEndTime;

            // set tickets we received
            GHistoryManagerPrivate history = (GHistoryManagerPrivate)m_briroto.getHistoryManager();
            history.syncedWithServer(m_handler.ticketList, m_includeInvites);
            return true;
        }
        return false;
    }

    @Override
    public int shouldAdd(GApiEndpoint toAdd) {
        // if it's not the same type of endpoint
        if (!(toAdd instanceof TicketsEndpoint)) {
            return 0;
        }

        // match only when invite mode and end time agree
        TicketsEndpoint match = (TicketsEndpoint) toAdd;
        // Only another TicketsEndpoint with the same invites flag and the same minimum end time
        // yields 4; everything else yields 0.
        boolean add = ((m_includeInvites == match.m_includeInvites)&& (m_minEndTime == match.m_minEndTime));
        return add ? 4 : 0;
    }

    @Override
    public boolean url(StringBuilder collector) {
        // start query buffer
        collector.append("users/self/tickets");

        // start query parameter
        boolean haveQuestionMark = false;
        if (m_includeInvites) {
            // start query
            collector.append("?invites=true&properties=true");
            haveQuestionMark = true;

            // append for viewer support as needed
            if (m_viewersTracking) {
                // Viewers are requested only together with invites.
                collector.append("&viewers=true");
            }
        }

        // if we have not fully loaded, add filter for active tickets only
        if (!m_historyRestored) {
            collector.append(haveQuestionMark ? '&' : '?');
            collector.append("state=active");
            haveQuestionMark = true;
        }

        // siblings specified
        if (m_siblingsAllowed) {
            collector.append(haveQuestionMark ? '&' : '?');
            collector.append("siblings=true");
            haveQuestionMark = true;
        }

        // end time constraint has been set
        if (m_minEndTime > 0) {
            collector.append(haveQuestionMark ? '&' : '?');
            collector.append("min_end_time=");
            collector.append(m_minEndTime);
            haveQuestionMark = true;
        }

        // return whether we are starting a parameter block
        return haveQuestionMark;
    }

    private boolean                     m_includeInvites;
    private long                        m_minEndTime;
    private boolean                     m_historyRestored;
    private boolean                     m_siblingsAllowed;
    private boolean                     m_viewersTracking;
    private TicketsResponseHandler      m_handler;
    private GBrirotoPrivate             m_briroto;
}
