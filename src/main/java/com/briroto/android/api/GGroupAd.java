package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * An ad shown with a group: an image and the link it opens.
 */
public interface GGroupAd extends GCommon
{
    String getLink();

    GImage getImage();
}
