/*
 * Read-only canned message filled once by decode from a server object and then exposed through its
 * two getters.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPredefinedMessage;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * A canned chat message offered to agents: {"id","message"}.
 */
class PredefinedMessageImpl implements GPredefinedMessage
{
    public PredefinedMessageImpl()
    {
    }

    public void decode(GPrimitive messagePrimitive)
    {
        // Both fields are overwritten on every call, so calling decode again replaces the message.
        m_id = messagePrimitive.getLong(Helpers.staticString("id"));
        m_message = messagePrimitive.getString(Helpers.staticString("message"));
    }

    @Override
    public long getId()
    {
        return m_id;
    }

    @Override
    public String getMessage()
    {
        return m_message;
    }

    private long m_id;
    private String m_message;
}
