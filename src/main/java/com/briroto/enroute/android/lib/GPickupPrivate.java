/*
 * Package-private pickup interface that adds a customer-ticket setter, merge from another pickup,
 * and setters for phase and numeric agent id.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.enroute.android.api.GPickup;

interface GPickupPrivate extends GPickup
{
    public void setCustomerTicket(GTicket ticket);

    public void merge(GPickup pickup);

    void setPhase(String brirotoTicketId);

    void setAgentId(long agentId);
}
