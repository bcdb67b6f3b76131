package com.briroto.android.lib;

/**
 * A phone number of a device contact. The normalized form drops the separators people type, so
 * "(555) 123-4567" becomes "5551234567".
 */
public class ContactPhone extends BaseAddress
{
    public ContactPhone(String type, String data)
    {
        label = type;
        address = data;
        normalizedAddress = getNormalizedAddress(data);
    }

    @Override
    public int getType()
    {
        return 1;
    }

    public static String getNormalizedAddress(String number)
    {
        if (null == number)
        {
            return null;
        }
        String result = number.trim();
        result = result.replace("-", "");
        result = result.replace(".", "");
        result = result.replace(" ", "");
        result = result.replace("(", "");
        result = result.replace(")", "");
        return result;
    }
}
