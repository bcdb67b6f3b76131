/*
 * Deletes an invite through "invites/<code>/delete" and reflects the outcome on the invite and on
 * its ticket. The constructor moves the invite to state 5. On an "ok" reply, process moves it to
 * state 6, removes it from the ticket and fires flag 32768. On any other reply it stores a
 * ServerError, moves the invite to state 9 and fires flag 65536.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;

class InviteDeleteJob extends BaseEndpoint {
    public InviteDeleteJob(GBrirotoPrivate briroto, GTicketPrivate ticket, GInvitePrivate invite) {
        _briroto = briroto;
        _ticket = ticket;
        _invite = invite;
        // The code is captured here because url builds the path from it.
        _code = invite.getCode();
        _invite.setState(5);

        // Create result placeholder
        this.result = _handler = new ServerResponse();
    }

    //============================================================================================
    // BaseEndpoint Overrides
    //============================================================================================

    @Override
    public void cancel() {
        // Reset to a new response handler
        _handler = new ServerResponse();

        // Set as the new response
        this.result = _handler;
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public boolean process() {
        // Make sure we got a valid response
        if (_handler.result.equals("ok")) {
            _invite.setState(6);
            // The invite is removed before the event fires, so listeners already see the ticket
            // without it.
            _ticket.removeInvite(_invite, true /* internal */);
            GEventListener cmd = _ticket;
            cmd.eventsOccurred(_briroto, 4, 32768, cmd);
            return true;
        }

        // Create and save error, set state to error
        _invite.setError(new ServerError(1, _handler.error, _handler.errorDetail));
        // The error is attached before the state changes, so code reacting to state 9 can read it.
        _invite.setState(9);
        GEventListener cmd = _ticket;
        cmd.eventsOccurred(_briroto, 4, 65536, cmd);

        return false;
    }

    @Override
    public boolean url(StringBuilder url) {
        // Build my url
        url.append("invites/");
        url.append(_code);
        url.append("/delete");
        return false;
    }

    //============================================================================================
    // Internal Members
    //============================================================================================

    private GBrirotoPrivate _briroto;
    private GTicketPrivate _ticket;
    private GInvitePrivate _invite;
    private ServerResponse _handler;
    private String _code;
}
