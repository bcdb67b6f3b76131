/*
 * Wraps a Trigger of type 3 and adds an ETA threshold, a transition and the watched ticket. Every
 * common getter, and the common part of decode and encode, goes to the wrapped Trigger. The
 * watched ticket is held both as an object and as its id. setEtaTicket keeps the two in step, but
 * decode restores only the id, so getEtaTicket stays null until setEtaTicket is called again.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEtaTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Trigger of type 3 that fires when the ETA of a ticket falls below the threshold (transition 1)
 * or rises above it (transition 2). Only the watched ticket's id is stored; the ticket itself is
 * found again in history after a restore. Common fields are delegated to Trigger.
 */
class EtaTrigger implements GEtaTrigger, GEtaTriggerPrivate
{
    /**
     * Used before decode.
     */
    public EtaTrigger()
    {
        // The type is fixed at 3 here, so a trigger built for decode reports the right type before
        // its fields arrive.
        m_base = new Trigger(3);
    }

    public EtaTrigger(String name, boolean autoSend, GTicket ticket, long threshold, int transition, GTicket etaTicket)
    {
        m_base = new Trigger(3, name, autoSend, ticket);
        m_threshold = threshold;
        m_transition = transition;
        // Goes through setEtaTicket, so the id is copied now. An id the ticket only gets later
        // does not reach m_etaTicketId.
        setEtaTicket(etaTicket);
    }

    @Override
    public GTicket getEtaTicket()
    {
        return m_etaTicket;
    }

    @Override
    public String getEtaTicketId()
    {
        return m_etaTicketId;
    }

    @Override
    public void setEtaTicket(GTicket ticket)
    {
        m_etaTicket = ticket;
        // A null ticket clears both fields, and encode then leaves etid out.
        m_etaTicketId = (null != ticket) ? ticket.getId() : null;
    }

    @Override
    public long getThreshold()
    {
        return m_threshold;
    }

    @Override
    public int getTransition()
    {
        return m_transition;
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
        m_base.decode(obj);
        m_threshold = obj.getLong(Helpers.staticString("thr"));
        // Stored as a long in the primitive and narrowed back to int here.
        m_transition = (int)obj.getLong(Helpers.staticString("trn"));
        // Only the id comes back. m_etaTicket keeps what it held, which is null for a trigger made
        // with the empty constructor.
        m_etaTicketId = obj.getString(Helpers.staticString("etid"));
    }

    @Override
    public void encode(GPrimitive obj, int flags)
    {
        m_base.encode(obj, flags);
        obj.put(Helpers.staticString("thr"), m_threshold);
        obj.put(Helpers.staticString("trn"), m_transition);
        // A null or empty id is left out, so the stored object has no etid key.
        if (!Helpers.isEmpty(m_etaTicketId))
        {
            obj.put(Helpers.staticString("etid"), m_etaTicketId);
        }
    }

    private Trigger m_base;
    private long m_threshold;
    private int m_transition;
    private GTicket m_etaTicket;
    private String m_etaTicketId;
}
