package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Cache of downloaded images, attached to the images it serves.
 */
public interface GImageCache extends GCommon
{
}
