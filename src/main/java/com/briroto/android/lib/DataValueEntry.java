package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.core.GPrimitive;

/**
 * One data row of a ticket or user: a value stored under a partner id and a name, with the time
 * it was written.
 */
class DataValueEntry implements GDataRow
{
    public DataValueEntry(long time, long partnerId, String name, GPrimitive value)
    {
        m_time = time;
        m_partnerId = partnerId;
        m_name = name;
        m_value = value;
    }

    public long getTime()
    {
        return m_time;
    }

    @Override
    public long getPartnerId()
    {
        return m_partnerId;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public GPrimitive getValue()
    {
        return m_value;
    }

    private long m_time;
    private long m_partnerId;
    private String m_name;
    private GPrimitive m_value;
}
