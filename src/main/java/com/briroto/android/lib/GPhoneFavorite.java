package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * A favorite contact of the phone.
 */
public interface GPhoneFavorite extends GCommon
{
}
