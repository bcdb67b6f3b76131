/*
 * Represents a travel mode as an integer code plus optional settings, and converts between codes
 * and names. modeToName gives one name per code, while nameToMode also accepts longer forms such
 * as "driving". decode and encode store the code under "type" and the settings under "settings".
 * isEqual compares both the code and the settings.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Travel mode object
 */
class TravelModeImpl implements GTravelMode
{
    private int mode;
    private GPrimitive settings;

    /**** TravelModeImpl ****/

    public TravelModeImpl()
    {
    }

    public TravelModeImpl(int mode, GPrimitive settings)
    {
        this.mode = mode;
        this.settings = settings;
    }

    public static String modeToName(int type)
    {
        String name;

        switch (type)
        {
            // Any code other than 1 to 5, including 0, is named "default".
            default:
            {
                name = Helpers.staticString("default");
            }
            break;

            case 1:
            {
                name = Helpers.staticString("drive");
            }
            break;

            case 2:
            {
                name = Helpers.staticString("cycle");
            }
            break;

            case 3:
            {
                name = Helpers.staticString("walk");
            }
            break;

            case 4:
            {
                name = Helpers.staticString("airline");
            }
            break;

            case 5:
            {
                name = Helpers.staticString("transit");
            }
            break;
        }

        return name;
    }

    public static int nameToMode(String name)
    {
        int mode;

        // An empty name and any unrecognised name both give 0, so "default" also maps back to 0
        // through the final branch.
        if (Helpers.isEmpty(name))
        {
            mode = 0;
        }
        else if (name.equals("drive") || name.equals("driving"))
        {
            // Both forms map to one code, so a round trip normalises names. For example, "driving"
            // becomes 1, which modeToName turns into "drive".
            mode = 1;
        }
        else if (name.equals("cycle") || name.equals("bicycling"))
        {
            mode = 2;
        }
        else if (name.equals("walk") || name.equals("walking"))
        {
            mode = 3;
        }
        else if (name.equals("airline"))
        {
            mode = 4;
        }
        else if (name.equals("transit"))
        {
            mode = 5;
        }
        else
        {
            mode = 0;
        }

        return mode;
    }

    /**** GTravelMode ****/

    @Override
    public int getMode()
    {
        return mode;
    }

    @Override
    public GPrimitive getSettings()
    {
        return settings;
    }

    /**** GCommon ****/

    @Override
    public boolean isEqual(GCommon obj)
    {
        // obj must be a TravelModeImpl or null; null compares unequal.
        TravelModeImpl mode = (TravelModeImpl)obj;
        if (mode == null) return false;
        if (this.mode != mode.mode) return false;
        // Two null settings count as equal; null against non-null does not. Otherwise the
        // settings' own isEqual decides.
        if (settings == null)
        {
            if (mode.settings != null) return false;
        }
        else
        {
            if ((mode.settings == null) || !settings.isEqual(mode.settings)) return false;
        }
        return true;
    }

    /**** GEncodeable ****/

    @Override
    public void decode(GPrimitive src)
    {
        // The type is read as a long and narrowed to int.
        mode = (int)src.getLong(Helpers.staticString("type"));
        settings = src.get(Helpers.staticString("settings"));
    }

    @Override
    public void encode(GPrimitive dst, int encodeMode)
    {
        dst.put(Helpers.staticString("type"), mode);
        // Null settings are left out of the output rather than written as a value.
        if (null != settings)
        {
            dst.put(Helpers.staticString("settings"), settings);
        }
    }
}
