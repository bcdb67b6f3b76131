/*
 * Declares a single callback that hands a GPlace to its implementer.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GCommon;

interface PlaceUpdateListener extends GCommon
{
    void setLocation(GPlace loc);
}
