/*
 * Sets a ticket's visibility through "tickets/<id>/set_visibility", passing a location and an
 * optional context read from the supplied primitive under the ticket visibility keys. process
 * reports success only when the reply's result is "ok"; the ticket itself is not changed here.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class VisibilityJob extends BaseEndpoint {
    public VisibilityJob(GBrirotoPrivate briroto, GTicket ticket, GPrimitive location) {
        _briroto = briroto;
        // The cast requires the ticket to implement GTicketPrivate; any other GTicket throws
        // ClassCastException here.
        _ticket = (GTicketPrivate) ticket;
        _location = location.getString(BrirotoConstants.TICKET_VISIBILITY_KEY_LOCATION());
        // Both values are read once at construction, so later changes to the primitive do not
        // affect the request.
        _context = location.getString(BrirotoConstants.TICKET_VISIBILITY_KEY_CONTEXT());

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
            return true;
        }

        return false;
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("tickets/");
        url.append(_ticket.getId());
        url.append("/set_visibility?location=");
        // Location and context are both URL-encoded.
        url.append(Helpers.urlEncode(_location));

        // The context parameter is added only when one was given; a location of "home" with no
        // context yields "tickets/<id>/set_visibility?location=home".
        if (null != _context) {
            url.append("&context=");
            url.append(Helpers.urlEncode(_context));
        }

        return true;
    }

    //============================================================================================
    // Internal Members
    //============================================================================================

    private GBrirotoPrivate _briroto;
    private GTicketPrivate _ticket;
    private ServerResponse _handler;
    private String _location;
    private String _context;
}
