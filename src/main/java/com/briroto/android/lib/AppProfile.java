/*
 * Holds an app's id, name and icon, and converts them to and from a GPrimitive under the keys
 * "id", "name" and "icon". decode overwrites all three fields, writing the icon value into the
 * existing image through setUrl. encode writes only the values that Helpers.isEmpty does not
 * report as empty. isEqual compares ids, names and icon URLs.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAppProfile;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class AppProfile implements GAppProfile
{
    public AppProfile()
    {
        // Creates an empty image so that decode can call setUrl on m_icon without checking for
        // null first.
        m_icon = new AppImage();
    }

    //  Constructor
    public AppProfile(String id, String name, String icon)
    {
        m_appId = id;
        m_appName = name;
        m_icon = new AppImage(icon, null);
    }

    //  GAppProfile
    @Override
    public void decode(GPrimitive primitive)
    {
        m_appId = primitive.getString(Helpers.staticString("id"));
        m_appName = primitive.getString(Helpers.staticString("name"));
        // The icon is not replaced here; only its URL changes, so anyone already holding the image
        // from getIcon sees the new URL.
        m_icon.setUrl(primitive.getString(Helpers.staticString("icon")));
    }

    @Override
    public void encode(GPrimitive primitive, int mode)
    {
        String tmp;
        if (!Helpers.isEmpty(m_appId))
        {
            primitive.put(Helpers.staticString("id"), m_appId);
        }

        if (!Helpers.isEmpty(m_appName))
        {
            primitive.put(Helpers.staticString("name"), m_appName);
        }

        tmp = m_icon.getUrl();
        if (!Helpers.isEmpty(tmp))
        {
            primitive.put(Helpers.staticString("icon"), tmp);
        }
    }

    @Override
    public String getId()
    {
        return m_appId;
    }

    @Override
    public String getName()
    {
        return m_appName;
    }

    @Override
    public GImage getIcon()
    {
        return m_icon;
    }

    //  GCommon
    @Override
    public boolean isEqual(GCommon obj)
    {
        // The caller must pass an AppProfile, because the cast runs before any check. A null obj
        // casts to null and returns false.
        AppProfile tmp = (AppProfile)obj;
        if (null == tmp)
        {
            return false;
        }

        if (!Helpers.safeEquals(m_appId, tmp.m_appId))
        {
            return false;
        }

        if (!Helpers.safeEquals(m_appName, tmp.m_appName))
        {
            return false;
        }

        // Icons match when both are null, or when both exist and their URLs are equal under
        // safeEquals; a single null icon means no match.
        if (null == m_icon)
        {
            if (null != tmp.m_icon)
            {
                return false;
            }
        }
        else if (null == tmp.m_icon)
        {
            return false;
        }
        else if (!Helpers.safeEquals(m_icon.getUrl(), tmp.m_icon.getUrl()))
        {
            return false;
        }

        return true;
    }

    //
    //  Local members
    //
    private String m_appId;
    private String m_appName;
    private GImagePrivate m_icon;
}
