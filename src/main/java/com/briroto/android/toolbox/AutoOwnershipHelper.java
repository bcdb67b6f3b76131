/*
 * Takes ownership of tickets in the history that do not belong to the user yet. refresh runs only
 * when briroto is started and the history manager is synced; it claims tickets, then asks the
 * history manager to refresh. Kind-1 events also trigger claims, either over the whole history or
 * for a single ticket.
 */
package com.briroto.android.toolbox;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;

public class AutoOwnershipHelper implements GEventListener
{
    public void attach(GBriroto briroto)
    {
        if (_briroto != null || briroto == null)
            return;
        _briroto = briroto;
        _briroto.addListener(this);

        refresh();
    }

    public void detach()
    {
        if (_briroto == null)
            return;
        _briroto.removeListener(this);
        _briroto = null;
    }

    public void refresh()
    {
        if (_briroto == null || !_briroto.isStarted())
            return;
        if (!_briroto.getHistoryManager().isSynced())
            return;
        requestOwnership();
        _briroto.getHistoryManager().refresh();
    }

    /**
     * Walks the tickets in history order. It stops at the first ticket whose state has neither bit
     * of 0x12 set, so tickets after that one are not touched in this pass.
     */
    private void requestOwnership()
    {
        GArray<GTicket> tickets = _briroto.getHistoryManager().getTickets();
        int length = tickets.length();
        for (int i = 0; i < length; i++)
        {
            if (!requestOwnership(tickets.at(i)))
                return;
        }
    }

    /**
     * Returns false only when the state check fails. For example, state 0x02 passes: a ticket that
     * is not mine gets own(), and the method returns true.
     */
    private boolean requestOwnership(GTicket ticket)
    {
        if ((ticket.getState() & 0x12) == 0)
            return false;
        if (!ticket.isMine())
        {
            ticket.own();
        }
        return true;
    }

    /**
     * Type bit 0x20 rescans every ticket without checking sync. Bit 0x8000 carries a single ticket
     * as the object, which is claimed only when the history is synced.
     */
    public void eventsOccurred(GBriroto briroto, int events, int type, Object object)
    {
        if (1 == events)
        {
            if ((type & 0x20) != 0)
            {
                requestOwnership();
            }
            else if ((type & 0x8000) != 0)
            {
                if (briroto.getHistoryManager().isSynced())
                    requestOwnership((GTicket)object);
            }
        }
    }

    private GBriroto _briroto = null;
}
