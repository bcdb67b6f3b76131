/*
 * Appends completion data to a ticket and, when the server answers "ok", marks that ticket
 * completed locally.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

////////////////////////////////////////////////////////////////////////////
//  TicketCompletionRequest Class
////////////////////////////////////////////////////////////////////////////
class TicketCompletionRequest extends TicketAppendEndpoint
{
    public TicketCompletionRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, GPrimitive append)
    {
        super(briroto, ticket.getId(), append);
        this.ticket = ticket;
    }

    @Override public int shouldAdd(GApiEndpoint request)
    {
        // Returns 0 for every other request.
        return 0;
    }

    @Override
    public boolean process()
    {
        super.process();
        if (m_response.status.equals("ok"))
        {
            ticket.setCompleted();
        }
        // Returns true whatever the status, after the base class's process has run.
        return true;
    }

    protected GTicketPrivate ticket;
}
