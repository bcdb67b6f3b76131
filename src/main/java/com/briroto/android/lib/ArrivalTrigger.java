/*
 * Keeps an arrival trigger's own state, the tracker config and the monitored ticket, next to a
 * Trigger of type 4 that holds the common fields. Every common getter, as well as decode and
 * encode, is forwarded to that Trigger. decode restores only the config and the ticket id. The
 * ticket object itself is set through setMonitoredTicket, which keeps the id in step with it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GArrivalTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Trigger of type 4 that fires when a ticket arrives at its destination. The config names the
 * arrival tracker to use ("id": platform_prox, auto_prox or hybrid_prox) and its settings. Only
 * the monitored ticket's id is stored. Common fields are delegated to Trigger.
 */
class ArrivalTrigger implements GArrivalTrigger, GArrivalTriggerPrivate
{
    /**
     * Used before decode.
     */
    public ArrivalTrigger()
    {
        m_base = new Trigger(4);
    }

    @Override
    public GPrimitive getConfig()
    {
        return m_config;
    }

    @Override
    public GTicket getMonitoredTicket()
    {
        return m_monitoredTicket;
    }

    @Override
    public String getMonitoredTicketId()
    {
        return m_monitoredTicketId;
    }

    @Override
    public void setMonitoredTicket(GTicket ticket)
    {
        m_monitoredTicket = ticket;
        // Setting null clears the id too, so encode then leaves out "mtid".
        m_monitoredTicketId = (null != ticket) ? ticket.getId() : null;
    }

    @Override
    public boolean autoSend()
    {
        return m_base.autoSend();
    }

    @Override
    public String getId()
    {
        return m_base.getId();
    }

    @Override
    public String getName()
    {
        return m_base.getName();
    }

    @Override
    public GTicket getTicket()
    {
        return m_base.getTicket();
    }

    @Override
    public GTimeConstraint getTimeConstraint()
    {
        return m_base.getTimeConstraint();
    }

    @Override
    public int getType()
    {
        return m_base.getType();
    }

    @Override
    public void decode(GPrimitive obj)
    {
        // The base reads its fields from the same object before the "cfg" and "mtid" keys are read
        // here.
        m_base.decode(obj);
        m_config = obj.get(Helpers.staticString("cfg"));
        // Overwrites the id without touching m_monitoredTicket, so after decode getMonitoredTicket
        // keeps its earlier value (null on a new trigger) while getMonitoredTicketId reports the
        // stored id.
        m_monitoredTicketId = obj.getString(Helpers.staticString("mtid"));
    }

    @Override
    public void encode(GPrimitive obj, int flags)
    {
        // The base writes its fields first, and this class adds its keys to the same object. flags
        // are used only by the base.
        m_base.encode(obj, flags);
        // A null config and an empty id are left out of the encoded object.
        if (null != m_config)
        {
            obj.put(Helpers.staticString("cfg"), m_config);
        }
        if (!Helpers.isEmpty(m_monitoredTicketId))
        {
            obj.put(Helpers.staticString("mtid"), m_monitoredTicketId);
        }
    }

    private Trigger m_base;
    private GPrimitive m_config;
    private GTicket m_monitoredTicket;
    private String m_monitoredTicketId;
}
