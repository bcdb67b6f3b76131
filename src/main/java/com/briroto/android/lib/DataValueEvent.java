package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GUser;

/**
 * A data row pushed to the app for a user, delivered as a user message.
 */
class DataValueEvent implements GUserMessage
{
    public DataValueEvent(GUser user, DataValueEntry entry)
    {
        m_user = user;
        m_entry = entry;
    }

    @Override
    public GUser getUser()
    {
        return m_user;
    }

    @Override
    public GDataRow getMessage()
    {
        return m_entry;
    }

    private GUser m_user;
    private DataValueEntry m_entry;
}
