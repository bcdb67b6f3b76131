package com.briroto.android.api;

import com.briroto.android.core.GDrawable;

/**
 * An image loaded from a URL. Its listeners hear when loading ends.
 */
public interface GImage extends GEventSink
{
    String getUrl();

    /**
     * Returns the loading state of the image.
     */
    int getState();

    /**
     * Starts loading the image.
     *
     * @return false if loading could not start.
     */
    boolean load();

    /**
     * Frees the loaded image.
     */
    void unload();

    /**
     * Returns the loaded image, or null.
     */
    GDrawable getDrawable();
}
