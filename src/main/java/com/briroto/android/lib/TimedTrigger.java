/*
 * A chrono trigger that wraps a type-2 Trigger and adds a time value. Everything except getTime is
 * forwarded to the delegate. decode and encode let the delegate handle its own fields first, then
 * read or write the time under the "time" key of the same GPrimitive.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class TimedTrigger implements GChronoTrigger {
    /**
     * Without a time argument, m_time stays 0 until decode sets it.
     */
    public TimedTrigger() {
        m_delegate = new Trigger(2);
    }

    public TimedTrigger(String name, boolean autoSend, GTicket ticket, long time) {
        m_delegate = new Trigger(2, name, autoSend, ticket);
        m_time = time;
    }

    @Override
    public boolean autoSend() {
        return m_delegate.autoSend();
    }

    @Override
    public GTicket getTicket() {
        return m_delegate.getTicket();
    }

    @Override
    public String getId() {
        return m_delegate.getId();
    }

    @Override
    public String getName() {
        return m_delegate.getName();
    }

    @Override
    public GTimeConstraint getTimeConstraint() {
        return m_delegate.getTimeConstraint();
    }

    @Override
    public int getType() {
        return m_delegate.getType();
    }

    @Override
    public long getTime() {
        return m_time;
    }

    @Override
    public void decode(GPrimitive obj) {
        m_delegate.decode(obj);
        // The delegate decodes first; the time is then read from the same object, so both share
        // one encoded form.
        m_time = obj.getLong(Helpers.staticString("time"));
    }

    @Override
    public void encode(GPrimitive obj, int details) {
        m_delegate.encode(obj, details);
        // Written after the delegate's fields, so a delegate value under "time" would be replaced
        // by m_time.
        obj.put(Helpers.staticString("time"), m_time);
    }


    //=========================================================================
    // Private Members
    //=========================================================================

    private Trigger m_delegate;
    private long m_time;
}
