package com.briroto.android.lib;

import com.briroto.android.api.GHealthReport;
import com.briroto.android.core.GPrimitive;

/**
 * The outcome of one health check: the name of the check and the value found.
 */
class HealthReport implements GHealthReport
{
    public HealthReport(String name, GPrimitive value)
    {
        _name = name;
        _value = value;
    }

    @Override
    public GPrimitive getValue()
    {
        return _value;
    }

    private String      _name;
    private GPrimitive  _value;
}
