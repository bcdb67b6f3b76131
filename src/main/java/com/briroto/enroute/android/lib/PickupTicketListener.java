/*
 * Attaches customer tickets to pickups that are in the live phase. The constructor subscribes to
 * the pickup manager. pickupsLoaded and pickup events pass each pickup to
 * startViewingConditionally, which starts an invite decode and records the pickup in a map keyed
 * by its cleaned invite code. When the platform reports the decoded invite, the ticket is looked
 * up by invite code and set on the mapped pickup. That entry is then removed and
 * spreadPickupTicketAvailable is called. The map both blocks duplicate decodes and links an invite
 * back to its pickup; stop detaches from the pickup manager and nulls the map.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GPickup;

class PickupTicketListener implements GPickupTicketListener
{
    private GEnRouteManagerPrivate _enRouteManager;
    private GPickupManagerPrivate _pickupManager;
    private GHashtable<String, GPickup> _inviteCodePickupMap;

    public PickupTicketListener(GEnRouteManagerPrivate erManager)
    {
        _enRouteManager = erManager;
        _pickupManager = (GPickupManagerPrivate)erManager.getPickupManager();
        _pickupManager.addListener(Helpers.wrapThis(this));
        _inviteCodePickupMap = new GHashtable<String, GPickup>();
    }

    public void pickupsLoaded()
    {
        GArray<GPickup> pickups = _pickupManager.getPickups();
        int count = pickups.length();
        for (int ix = 0; ix < count; ++ix)
        {
            startViewingConditionally(pickups.at(ix));
        }
    }

    public void stop()
    {
        _pickupManager.removeListener(Helpers.wrapThis(this));
        _inviteCodePickupMap.clear();
        _inviteCodePickupMap = null;
    }

    private void startViewingConditionally(GPickup pickup)
    {
        if (null == pickup)
        {
            return;
        }

        // only pickups in the LIVE phase are handled
        if (!Helpers.safeEquals(EnRouteConstants.PHASE_PROPERTY_LIVE(), pickup.getPhase()))
        {
            return;
        }

        // if there's no invite code we can't get the customer Ticket
        if (Helpers.isEmpty(pickup.getInviteCode()))
        {
            return;
        }

        // if this code is already queued then wait for it to process
        String cleanedInviteCode = _enRouteManager.getBriroto().cleanupInviteCode(pickup.getInviteCode());
        if (_inviteCodePickupMap.get(cleanedInviteCode) != null)
        {
            return;
        }

        // The listener is added and the pickup recorded only when decodeInvite returns a sink.
        // With null, nothing is stored, so a later event for the same pickup can try again.
        GEventSink eventSink = _enRouteManager.getBriroto().decodeInvite(pickup.getInviteCode(), 2);
        if (eventSink != null)
        {
            eventSink.addListener(Helpers.wrapThis(this));
            _inviteCodePickupMap.put(cleanedInviteCode, pickup);
        }
    }

    @Override
    public void eventsOccurred(GSource source, int events, int code, Object extra, Object modification)
    {
        // Pickup manager events of type 8 whose code has any bit of 0x42 set re-run the checks, so
        // a pickup that becomes eligible later is still handled; extra is cast to the pickup.
        if (8 == events)
        {
            if ((code & 0x42) != 0)
            {
                startViewingConditionally((GPickup)extra);
            }
        }
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int events, int code, Object extra)
    {
        if (2 == events)
        {
            if ((code & 1) != 0)
            {
                String inviteCode = (String)extra;
                // After stop() the map is null, so invite events that arrive late are dropped
                // here.
                if (_inviteCodePickupMap == null)
                {
                    return;
                }
                GTicket ticket = briroto.getUserManager().findTicketByInviteCode(inviteCode);
                // When no ticket is found, the entry is removed so the already-queued check no
                // longer blocks a fresh decode on the next pickup event.
                if (ticket == null)
                {
                    _inviteCodePickupMap.remove(inviteCode);
                }
                if (ticket != null)
                {
                    GPickupPrivate foundPickup = (GPickupPrivate)_inviteCodePickupMap.get(inviteCode);
                    // A code with no mapped pickup, for example one already removed, is ignored.
                    if (foundPickup != null)
                    {
                        foundPickup.setCustomerTicket(ticket);
                        _inviteCodePickupMap.remove(inviteCode);

                        _pickupManager.spreadPickupTicketAvailable(foundPickup);
                    }
                }
            }
        }
    }
}
