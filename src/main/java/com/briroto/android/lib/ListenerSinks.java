package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GGroup;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

/**
 * Finds every event sink on which a given listener is registered.
 */
class ListenerSinks
{
    ////////////////////////////////////////////////////////
    // Implementation
    ////////////////////////////////////////////////////////

    public static GArray<GEventSink> collectSinks(GBrirotoPrivate briroto, GEventListener listener)
    {
        // Build a list of all sinks the listener is registered
        // with. Start with the main GBriroto sink.
        GVector<GEventSink> sinks = new GVector<GEventSink>();
        // The result order is the main Briroto sink, then the battery, network and location
        // managers and config. Next come each user with its avatar and tickets, then the history
        // tickets, the group manager, and each group with its avatar. Sinks are not checked
        // against ones already collected, so a sink reached along two paths appears twice.
        ListenerSinks.addSinkIfListening(sinks, briroto, listener);

        // Add in each manager/module that can have a listener.
        ListenerSinks.addSinkIfListening(sinks, briroto.getBatteryManager(), listener);
        ListenerSinks.addSinkIfListening(sinks, briroto.getNetworkManager(), listener);
        ListenerSinks.addSinkIfListening(sinks, briroto.getLocationManager(), listener);
        ListenerSinks.addSinkIfListening(sinks, briroto.getConfig(), listener);

        // If user or ticket are listening, we should add them to the
        // list of sinks. Need to drill down in user(s) and ticket(s).
        GArray<GUser> users = briroto.getUserManager().getUsers();
        int entry_count = users.length();
        for (int n = 0; n < entry_count; ++n) {
            // See if this user is listening to this.
            GUser user = users.at(n);
            ListenerSinks.addSinkIfListening(sinks, user, listener);

            // See if the user's avatar is listening too.
            ListenerSinks.addSinkIfListening(sinks, user.getAvatar(), listener);

            // Cycle through all of the tickets. Add each as needed.
            GArray<GTicket> tickets = user.getTickets();
            int ticket_count = tickets.length();
            for (int k = 0; k < ticket_count; ++k) {
                // Add this ticket, if needed.
                ListenerSinks.addSinkIfListening(sinks, tickets.at(k), listener);
            }
        }

        // We need to do the same as above for each entry in
        // the history manager.
        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        entry_count = tickets.length();
        for (int n = 0; n < entry_count; ++n) {
            // Add this history ticket, if needed.
            ListenerSinks.addSinkIfListening(sinks, tickets.at(n), listener);
        }

        // Group manager and group(s) may also have listeners.
        ListenerSinks.addSinkIfListening(sinks, briroto.getGroupManager(), listener);
        GArray<GGroup> groups = briroto.getGroupManager().getGroups();
        entry_count = groups.length();
        for (int n = 0; n < entry_count; ++n) {
            // Add this group, if needed.
            GGroup group = groups.at(n);
            ListenerSinks.addSinkIfListening(sinks, group, listener);

            // See if the group's avatar is listening too.
            ListenerSinks.addSinkIfListening(sinks, group.getAvatar(), listener);
        }

        // Return the result.
        return sinks;
    }

    /**
     * Adds the sink at most once per call. A null sink, such as an absent avatar, is skipped. A
     * null listener throws NullPointerException at hashCode.
     */
    public static void addSinkIfListening(GVector<GEventSink> sinks, GEventSink sink, GEventListener listener)
    {
        // If we have no sink, stop here.
        if (sink == null) return;

        // Check each entry to see if we match.
        int code = listener.hashCode();
        GArray<GEventListener> listeners = sink.getListeners();
        int listener_count = listeners.length();
        for (int n = 0; n < listener_count; ++n) {
            // See if we have a match.
            GEventListener listener_ = listeners.at(n);
            // The hash comparison is only a cheap filter, since equal objects must share hash
            // codes. equals decides the match, so an equal but distinct listener object also
            // matches.
            if ((listener_.hashCode() == code) && (listener_.equals(listener))) {
                // Add the sink and stop.
                sinks.addElement(sink);
                return;
            }
        }
    }
}
