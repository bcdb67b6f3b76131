/*
 * Builds the request path for appending diagnostics to tickets, reusing the ids and data held by
 * TicketAppendEndpoint.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class DiagnosticsEndpoint extends TicketAppendEndpoint {
    public DiagnosticsEndpoint(GBrirotoPrivate briroto, String ids, GPrimitive data) {
        super(briroto, ids, data);
    }

    @Override
    public boolean url(StringBuilder builder) {
        builder.append("tickets/append_diagnostics");

        boolean added = false;
        // The ids query is appended only when m_ids is non-empty, and the return value reports
        // whether a query was added; for example, ids "a,b" gives
        // tickets/append_diagnostics?ids=a,b and true.
        if (!Helpers.isEmpty(m_ids)) {
            added = true;
            builder.append("?ids=");
            builder.append(m_ids);
        }
        return added;
    }

    @Override
    public int shouldAdd(GApiEndpoint other) {
        // Returns 0 for any other endpoint, whatever it is.
        return 0;
    }
}
