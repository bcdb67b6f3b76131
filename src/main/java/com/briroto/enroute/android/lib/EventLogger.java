/*
 * Logs every event it hears by having EventsFormatter render the listener id as named bit flags,
 * then writing that line through Helpers.log; the source is unused.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;

public class EventLogger implements GListener
{
    // GListener method.
    @Override
    public void eventsOccurred(final GSource source, final int events, final int listenerId,
                               final Object extra1, final Object extra2)
    {
        final String msg = EventsFormatter.format(events, listenerId, extra1, extra2);
        Helpers.log(1, msg);
    }
}
