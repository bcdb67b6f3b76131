package com.briroto.android.lib;

import com.briroto.android.api.GGroupAd;

/**
 * One ad of a group theme carousel: the link it opens and its image. Either may be null.
 */
class GroupAdImpl implements GGroupAd
{
    public GroupAdImpl(String link, GImagePrivate image)
    {
        m_link = link;
        m_image = image;
    }

    @Override
    public String getLink()
    {
        return m_link;
    }

    @Override
    public GImagePrivate getImage()
    {
        return m_image;
    }

    private String m_link;
    private GImagePrivate m_image;
}
