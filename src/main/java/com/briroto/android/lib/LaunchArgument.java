package com.briroto.android.lib;

/**
 * One named argument of a launch, with its type and its value as text.
 */
class LaunchArgument implements GMethodArgument
{
    public LaunchArgument(int type, String name, String value)
    {
        m_type = type;
        m_name = name;
        m_value = value;
    }

    private int m_type;
    private String m_name;
    private String m_value;
}
