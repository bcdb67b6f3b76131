/*
 * Extends GImageCache with start, stop, setActive and onLowMemory, and with two ways to store and
 * fetch images: by GImage and URL, or by URL and GDrawablePrivate. It exposes the GJobQueue and
 * GMemoryCache it works with, and its onLowMemory has the same shape as the hook on GMemoryCache.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.hal.GDrawablePrivate;

/**
 * Library-side view of the image cache: a memory cache in front of files stored by URL.
 */
public interface GImageCachePrivate extends GImageCache
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean active);
    void onLowMemory();

    GJobQueue getJobQueue();
    GMemoryCache getMemoryCache();

    boolean cache(GImage image, String url);
    boolean cache(GImage image, String url, boolean hasExpiry);
    boolean extract(GImage image, String url);
    boolean remove(String url);

    boolean extractFromCache(String url, GDrawablePrivate drawable);
    boolean saveToCache(String url, GDrawablePrivate drawable);
    boolean saveToCache(String url, GDrawablePrivate drawable, boolean hasExpiry);
    void removeFromCache(String url);
    void saveIndex();
}
