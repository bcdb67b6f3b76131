package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.hal.GDrawablePrivate;

/**
 * Library-side view of an image: its URL, state and drawable as the image cache and loaders set
 * them.
 */
public interface GImagePrivate extends GImage
{
    void attachCache(GImageCache imageCache);
    int getSupportedCache();

    void setUrl(String url);
    void setState(int state);
    void setDrawable(GDrawablePrivate drawable);
    void setHashCode(String hashCode);
}
