package com.briroto.android.lib;

/**
 * A postal address of a device contact. The normalized form is lower case with every run of
 * white space (line breaks included) turned into one space.
 */
public class ContactPostal extends BaseAddress
{
    public ContactPostal(String type, String data)
    {
        label = type;
        address = data;
        normalizedAddress = getNormalizedAddress(data);
    }

    @Override
    public int getType()
    {
        return 4;
    }

    public static String getNormalizedAddress(String street)
    {
        if (null == street)
        {
            return null;
        }
        return street.trim().replaceAll("\\s+", " ").toLowerCase();
    }
}
