package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Listener list and context store that the managers, tickets and other event sources delegate to.
 * Events go to every listener in turn. While an event is being spread, adds and removes are queued
 * and applied after the pass, so the list never changes under the dispatch.
 */
class CommonSink implements GEventSink
{
    public CommonSink(String name)
    {
        m_name = name;
    }

    //---------------------------------------------------------------------------------------------
    // Listeners
    //---------------------------------------------------------------------------------------------

    @Override
    public boolean addListener(GEventListener listener)
    {
        if (null == listener)
        {
            return false;
        }
        if (m_spreading)
        {
            m_toAdd.addElement(listener);
            return true;
        }
        return addListenerCore(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        if (null == listener)
        {
            return false;
        }
        if (m_spreading)
        {
            m_toRemove.addElement(listener);
            return true;
        }
        return m_listeners.removeElement(listener);
    }

    public boolean removeAllListeners()
    {
        if (m_spreading)
        {
            // The listeners still receive the event in progress.
            Enumeration<GEventListener> e = m_listeners.elements();
            while (e.hasMoreElements())
            {
                m_toRemove.addElement(e.nextElement());
            }
        }
        else
        {
            m_listeners.removeAllElements();
        }
        return true;
    }

    /**
     * Removes every listener of the ticket. The list is copied first, since each removal changes
     * it.
     */
    public static void removeAllListeners(GTicket ticket)
    {
        GArray<GEventListener> listeners = ticket.getListeners();
        GVector<GEventListener> copy = new GVector<GEventListener>();
        int count = listeners.length();
        for (int ii = 0; ii < count; ++ii)
        {
            copy.addElement(listeners.at(ii));
        }
        for (int ii = 0; ii < count; ++ii)
        {
            ticket.removeListener(copy.elementAt(ii));
        }
    }

    /**
     * The live list, not a copy.
     */
    @Override
    public GArray<GEventListener> getListeners()
    {
        return m_listeners;
    }

    //---------------------------------------------------------------------------------------------
    // Events
    //---------------------------------------------------------------------------------------------

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    /**
     * Spreads an event raised by source to every listener. An event raised by a listener while
     * spreading is delivered at once, inside the current pass.
     */
    public void eventsOccurred(Object source, GBriroto briroto, int type, int code, Object extra)
    {
        if (0 == m_listeners.size())
        {
            return;
        }

        boolean outer = !m_spreading;
        m_spreading = true;

        // A copy, so a nested pass cannot disturb this one.
        GVector<GEventListener> listeners = new GVector<GEventListener>(m_listeners.size());
        Enumeration<GEventListener> e = m_listeners.elements();
        while (e.hasMoreElements())
        {
            listeners.addElement(e.nextElement());
        }

        e = listeners.elements();
        while (e.hasMoreElements())
        {
            GEventListener listener = e.nextElement();
            // A failing listener must not keep the event from the others.
            try
            {
                listener.eventsOccurred(briroto, type, code, extra);
            }
            catch (Exception ex)
            {
                Debug.log(4, Helpers.staticString("[CommonSink] ") + m_name + Helpers.staticString(" listener failed on event ") + Helpers.toString(type) + Helpers.staticString("/") + Helpers.toString(code));
                Debug.ex(ex, false);
            }
        }

        if (!outer)
        {
            return;
        }
        m_spreading = false;

        // Additions first, so a listener added and removed in one pass ends up absent.
        e = m_toAdd.elements();
        while (e.hasMoreElements())
        {
            addListenerCore(e.nextElement());
        }
        m_toAdd.removeAllElements();

        e = m_toRemove.elements();
        while (e.hasMoreElements())
        {
            m_listeners.removeElement(e.nextElement());
        }
        m_toRemove.removeAllElements();
    }

    //---------------------------------------------------------------------------------------------
    // Contexts
    //---------------------------------------------------------------------------------------------

    @Override
    public void associateContext(long key, Object context)
    {
        if (null == context)
        {
            m_contexts.remove(key);
            return;
        }
        m_contexts.put(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return m_contexts.get(key);
    }

    @Override
    public void clearContext(long key)
    {
        m_contexts.remove(key);
    }

    @Override
    public boolean hasContext(long key)
    {
        return m_contexts.containsKey(key);
    }

    /**
     * Takes over every context of the given sink.
     */
    @Override
    public void deriveContext(GEventSink sink)
    {
        if (null == sink)
        {
            return;
        }
        Enumeration<Long> keys = sink.getContextKeys();
        while (keys.hasMoreElements())
        {
            long key = keys.nextElement();
            associateContext(key, sink.getContext(key));
        }
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return m_contexts.keys();
    }

    //---------------------------------------------------------------------------------------------
    // Internal
    //---------------------------------------------------------------------------------------------

    private boolean addListenerCore(GEventListener listener)
    {
        // A listener is registered once.
        if (m_listeners.contains(listener))
        {
            return false;
        }
        m_listeners.addElement(listener);
        return true;
    }

    private String m_name;
    private GVector<GEventListener> m_listeners = new GVector<GEventListener>();
    private GVector<GEventListener> m_toAdd = new GVector<GEventListener>();
    private GVector<GEventListener> m_toRemove = new GVector<GEventListener>();
    private GHashtable<Long, Object> m_contexts = new GHashtable<Long, Object>();
    private boolean m_spreading = false;
}
