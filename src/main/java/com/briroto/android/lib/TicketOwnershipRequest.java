/*
 * Requests ownership of a ticket and applies the server's answer. The URL is built from the ticket
 * id and the viewers setting, both captured at construction. The response lands in a
 * TicketResponse.RequestState that is shared through result and _response. process merges the
 * returned ticket. When the ticket is then mine, it clears route and travel mode, refreshes the
 * history ordering and watching state, and calls okToPost; otherwise it raises an event on the
 * ticket.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

class TicketOwnershipRequest extends BaseEndpoint {
    public TicketOwnershipRequest(GBrirotoPrivate briroto, GTicketPrivate ticket) {
        _briroto = briroto;
        _ticket = ticket;
        _ticketId = ticket.getId();
        _viewersEnabled = _briroto.isInviteViewersTrackingEnabled();
        // result and _response name one object, so whatever is filled into result is what process
        // reads.
        result = _response = new TicketResponse.RequestState();
    }

    @Override
    public void cancel() {
        // Replacing both references drops any response gathered so far.
        result = _response = new TicketResponse.RequestState();
    }

    @Override
    public boolean url(StringBuilder sb) {
        sb.append("tickets/");
        sb.append(_ticketId);
        sb.append("/take_ownership?properties=true&invites=true");
        if (_viewersEnabled) {
            sb.append("&viewers=true");
        }
        return true;
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public boolean process() {
        TicketResponse.RequestState result = _response;
        // Any status other than "ok" returns false and leaves the ticket untouched.
        if (result.status.equals("ok")) {
            GBrirotoPrivate briroto = _briroto;

            // Merging comes first, so isMine below is checked only after the returned ticket has
            // been applied.
            _ticket.merge(result.data.ticket, briroto, true, true);

            if (_ticket.isMine()) {
                // Clear any route and travel mode carried over in the ticket properties.
                if (_ticket.getProperty(0, Helpers.staticString("route")) != null) {
                    _ticket.updateRoute(null);
                }

                if (_ticket.getProperty(0, Helpers.staticString("travel_mode")) != null) {
                    _ticket.updateTravelMode(null);
                }

                // Since we took the ticket, update the history order.
                GHistoryManagerPrivate historyManager = (GHistoryManagerPrivate) briroto.getHistoryManager();
                historyManager.setLastViewTime(result.data.lastViewTime);
                historyManager.orderChanged();
                _ticket.updateWatchingState();

                briroto.okToPost();
            }
            else {
                _ticket.eventsOccurred(_briroto, 4, 33554432, _ticket);
            }

            return true;
        }

        return false;
    }

    private GBrirotoPrivate _briroto;
    private GTicketPrivate  _ticket;
    private String          _ticketId;
    private boolean         _viewersEnabled;
    private TicketResponse.RequestState _response;
}
