/*
 * Declares a source of places: callers configure it, start it with an instance and stop it, manage
 * the places it holds, and set the listener for place updates.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

interface PlaceProvider extends GCommon
{
    void clearPlaces();

    void addPlace(GPlace place);

    void setPlaceListener(PlaceUpdateListener placeListener);

    void removePlace(GPlace place);

    void setConfig(GPrimitive config);

    void start(GBriroto briroto);

    void stop();
}
