/*
 * A handoff provider whose ID and name both come from the ticket handoff constants; everything
 * else is inherited from ProviderBase.
 */
package com.briroto.android.lib;

class TicketHandoffProvider extends ProviderBase
{
    public TicketHandoffProvider()
    {
    }

    @Override
    public String getProviderId()
    {
        return HandoffConstants.TICKET_HANDOFF_PROVIDER_ID();
    }

    @Override
    public String getProviderName()
    {
        return HandoffConstants.TICKET_HANDOFF_PROVIDER();
    }
}
