package com.briroto.android.api;

import com.briroto.android.core.CoreFactory;

/**
 * Static helpers for SDK callers.
 */
public class BrirotoTools
{
    /**
     * Converts an invite type (GInvite.getType) to the name the server uses for it.
     *
     * @param type the invite type.
     * @return the name of the type, "unknown" for a type outside the list.
     */
    public static String inviteTypeEnumToString(int type)
    {
        switch (type)
        {
            case 1:  return CoreFactory.createString("account");
            case 2:  return CoreFactory.createString("email");
            case 3:  return CoreFactory.createString("sms");
            case 4:  return CoreFactory.createString("twitter");
            case 5:  return CoreFactory.createString("facebook");
            case 6:  return CoreFactory.createString("link");
            case 7:  return CoreFactory.createString("group");
            case 8:  return CoreFactory.createString("share");
            case 9:  return CoreFactory.createString("public");
            case 10: return CoreFactory.createString("clipboard");
            case 11: return CoreFactory.createString("app");
            default: return CoreFactory.createString("unknown");
        }
    }
}
