package com.briroto.android.lib;

/**
 * An email address of a device contact. The normalized form is trimmed and lower case.
 */
public class ContactEmail extends BaseAddress
{
    public ContactEmail(String type, String data)
    {
        label = type;
        address = data;
        normalizedAddress = getNormalizedAddress(data);
    }

    @Override
    public int getType()
    {
        return 2;
    }

    public static String getNormalizedAddress(String email)
    {
        if (null == email)
        {
            return null;
        }
        return email.trim().toLowerCase();
    }
}
