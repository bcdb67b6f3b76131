/*
 * Records diagnostic events through four overloads, from a bare event string up to a ticket with
 * category, source, event and numeric code.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;

/**
 * Records diagnostic events, optionally tied to a ticket.
 */
public interface GDiagnosticsManager extends GCommon
{
    void logEvent(String event);
    void logEvent(String category, String type, String value);
    void logEvent(GTicket ticket, String category, String type, String value);
    /**
     * The widest overload adds a source string and a long code to the ticket-tied form.
     */
    void logEvent(GTicket ticket, String category, String source, String event, long code);
}
