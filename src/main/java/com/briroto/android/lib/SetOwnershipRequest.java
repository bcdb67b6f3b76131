/*
 * Endpoint that posts a provider name and a data primitive to a ticket's set_ownership path and
 * merges the returned ticket into the local one. The constructor snapshots the ticket id and the
 * viewers-tracking setting, and creates a fresh RequestState that also becomes the result. cancel
 * replaces that state with another fresh one. post builds its JSON body once and reuses it on
 * later calls, and process decides success from the state's status.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class SetOwnershipRequest extends BaseEndpoint
{
    protected GBrirotoPrivate briroto;
    private String cachedPostBody;
    private String ticketId;
    private boolean inviteViewersTracking;
    private TicketRefreshRequest.RequestState state;
    private GTicketPrivate ticket;
    private String provider;
    private GPrimitive data;

    @Override
    public boolean process() {
        // Only status ok counts as success. A ticket without a parent skips the merge but is still
        // reported as processed.
        if (state.status.equals("ok")) {
            if (this.ticket.getParent() == null) {
                return true;
            }
            // Merge the returned ticket data into the ticket
            this.ticket.merge(state.response.ticket, briroto, true, true);
            return true;
        }

        return false;
    }

    public SetOwnershipRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, String provider, GPrimitive data) {
        this.briroto = briroto;
        this.ticket = ticket;
        this.ticketId = ticket == null ? null : ticket.getId();
        // The setting is read once here, so a later change does not affect this request's URL.
        this.inviteViewersTracking = this.briroto.isInviteViewersTrackingEnabled();
        this.provider = provider;
        this.data = data;

        this.result = state = new TicketRefreshRequest.RequestState();
    }

    @Override
    public void cancel() {
        result = state = new TicketRefreshRequest.RequestState();
        return;
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public String post() {
        if (!Helpers.isEmpty(cachedPostBody)) {
            return cachedPostBody;
        }

        GPrimitive postParams = new Primitive(2);
        postParams.put(Helpers.staticString("provider"), provider);
        postParams.put(Helpers.staticString("data"), data);
        cachedPostBody = JsonSerializer.toString(postParams, 128);

        return cachedPostBody;
    }
    
    @Override
    public boolean url(StringBuilder url) {
        url.append("tickets/");
        url.append(ticketId);
        url.append("/set_ownership?properties=true&invites=true");
        if (inviteViewersTracking) {
            url.append("&viewers=true");
        }
        return true;
    }
}
