/*
 * Keeps a list of GListener objects for one event source and delivers each event to every
 * registered listener on the handler's main thread. eventsOccurredCommon is the entry point:
 * events raised off the main thread, or while a delivery is already running, are wrapped and
 * posted to the handler instead of being delivered at once. While eventsOccurred walks the list,
 * the _spreading flag diverts addListener, removeListener and removeAllListeners into the _toAdd
 * and _toRemove queues, which are applied once the walk ends so the list is never changed
 * mid-enumeration.
 */
package com.briroto.android.toolbox.listener;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.GVector;

import java.util.Enumeration;

public class CommonSource implements GSource
{
    /**
     * Starts idle with empty listener and pending queues; the type string is only stored.
     */
    public CommonSource(String type, GHandler handler)
    {
        _source = type;
        _handler = handler;
        _listeners = new GVector<GListener>();
        _spreading = false;
        _toAdd = new GVector<GListener>();
        _toRemove = new GVector<GListener>();
    }

    /**
     * Linear scan that compares hash codes first and calls equals only when they match, so an
     * equal listener is never stored twice and the call returns false for it.
     */
    private boolean addListenerCore(GListener listener)
    {
        int hash = listener.hashCode();
        int size = _listeners.size();
        for (int i = 0; i < size; ++i)
        {
            GListener other = _listeners.elementAt(i);
            if ((other.hashCode() == hash) && (other.equals(listener)))
            {
                return false;
            }
        }

        _listeners.addElement(listener);
        return true;
    }

    @Override
    public boolean addListener(GListener listener)
    {
        if (listener == null)
        {
            return false;
        }

        // During delivery the listener is only queued and true is returned even if it later turns
        // out to be a duplicate and is dropped by addListenerCore.
        if (_spreading)
        {
            _toAdd.addElement(listener);
        }
        else
        {
            return addListenerCore(listener);
        }
        return true;
    }

    @Override
    public boolean removeListener(GListener listener)
    {
        if (listener == null)
        {
            return false;
        }

        // As with adding, a queued removal reports true whether or not the listener is registered.
        if (_spreading)
        {
            _toRemove.addElement(listener);
        }
        else
        {
            return _listeners.removeElement(listener);
        }
        return true;
    }

    public boolean removeAllListeners()
    {
        // Queues every current listener, so the list empties only after the running delivery
        // finishes.
        if (_spreading)
        {
            int size = _listeners.size();
            for (int i = 0; i < size; ++i)
            {
                GListener listener = _listeners.elementAt(i);
                _toRemove.addElement(listener);
            }
        }
        else
        {
            _listeners.removeAllElements();
        }
        return true;
    }

    @Override
    public GArray<GListener> getListeners()
    {
        // Returns the live list itself, which later add and remove calls change.
        return _listeners;
    }

    /**
     * Does nothing when no listener is registered; otherwise delivers now only when on the main
     * thread and no delivery is running.
     */
    public void eventsOccurredCommon(GSource source, int listener, int events, Object param1, Object param2)
    {
        if (_listeners.size() == 0)
        {
            return;
        }

        if (!_handler.isMainThread())
        {
            _handler.post(new EventWrapper(source, listener, events, param1, param2));
            return;
        }

        // A listener that raises another event on this source during delivery gets it queued on
        // the handler rather than nested inside the current walk.
        if (_spreading)
        {
            _handler.post(new EventWrapper(source, listener, events, param1, param2));
            return;
        }

        eventsOccurred(source, listener, events, param1, param2);
    }

    @Override
    public void eventsOccurred(GSource source, int listener, int events, Object param1, Object param2)
    {
        // Must be set before enumerating so that listeners changing the list from inside their
        // callback only fill the pending queues.
        _spreading = true;

        Enumeration<GListener> e = _listeners.elements();
        while (e.hasMoreElements())
        {
            GListener l = e.nextElement();
            // An exception from one listener is swallowed so the remaining listeners still receive
            // the event.
            try
            {
                l.eventsOccurred(source, listener, events, param1, param2);
            }
            catch (Exception ee)
            {
                //  Catch exceptions.
            }
        }

        _spreading = false;

        // Pending adds are applied before pending removes, so a listener added and then removed
        // during the same delivery ends up not registered.
        if(_toAdd.size() > 0)
        {
            e = _toAdd.elements();
            while(e.hasMoreElements())
            {
                GListener listener2 = e.nextElement();
                addListenerCore(listener2);
            }
            _toAdd.removeAllElements();
        }

        if(_toRemove.size() > 0)
        {
            e = _toRemove.elements();
            while(e.hasMoreElements())
            {
                GListener nextRemove = e.nextElement();
                _listeners.removeElement(nextRemove);
            }
            _toRemove.removeAllElements();
        }
    }

    /**
     * Clones the list first because each removeListener call outside a delivery shrinks the live
     * list, which would shift indices under the loop.
     */
    public static void removeAllListeners(GSource source)
    {
        GArray<GListener> listeners = source.getListeners().clone();

        int size = listeners.length();
        for (int i = 0; i < size; ++i)
        {
            GListener l = listeners.at(i);
            source.removeListener(l);
        }
    }

    private static class EventWrapper implements Runnable
    {
        private GSource _source;

        private int _listener;


        private int _events;

        private Object _param1;

        private Object _param2;

        public EventWrapper(GSource source, int listener, int events, Object param1, Object param2)
        {
            _source = source;
            _listener = listener;
            _events = events;
            _param1 = param1;
            _param2 = param2;
        }

        @Override
        public void run()
        {
            // Calls eventsOccurred on the stored source directly, passing it again as the source
            // argument, so the main-thread and busy checks of eventsOccurredCommon are not
            // repeated.
            _source.eventsOccurred(_source, _listener, _events, _param1, _param2);
        }
    }

    private String _source;

    private GHandler _handler;

    private GVector<GListener> _listeners;

    private GVector<GListener> _toAdd;

    private GVector<GListener> _toRemove;
    /**
     * True only while eventsOccurred is walking _listeners.
     */
    private boolean _spreading;
}
