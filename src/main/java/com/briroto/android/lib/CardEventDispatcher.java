package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventSink;

/**
 * An event (type, code and context) bound for one sink, sent later from the briroto's handler.
 */
class CardEventDispatcher implements GEvent
{
    public CardEventDispatcher(GEventSink sink, int type, int code, Object context)
    {
        m_sink = sink;
        m_type = type;
        m_code = code;
        m_context = context;
    }

    @Override
    public void send(GBriroto briroto)
    {
        m_sink.eventsOccurred(briroto, m_type, m_code, m_context);
    }

    /**
     * Posts the event to the briroto's handler. It is dropped if the briroto has stopped by the
     * time it runs.
     */
    public static void dispatch(GBrirotoPrivate briroto, GEventSink sink, int type, int code, Object context)
    {
        briroto.getHandler().post(new SendTask(briroto, new CardEventDispatcher(sink, type, code, context)));
    }

    private static class SendTask implements Runnable
    {
        public SendTask(GBrirotoPrivate briroto, CardEventDispatcher event)
        {
            m_briroto = briroto;
            m_event = event;
        }

        @Override
        public void run()
        {
            if (m_briroto.isStarted())
            {
                m_event.send(m_briroto);
            }
        }

        private GBrirotoPrivate m_briroto;
        private CardEventDispatcher m_event;
    }

    private GEventSink m_sink;
    private int m_type;
    private int m_code;
    private Object m_context;
}
