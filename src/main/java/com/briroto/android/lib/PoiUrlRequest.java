/*
 * Builds the relative path users/<self id>/pois/<poi id> for a request about one of the current
 * user's points of interest.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPoi;

class PoiUrlRequest extends Request
{
    private GBriroto                        briroto;
    private GPoiPrivate                     poi;

    public PoiUrlRequest(GBriroto briroto, ResponseListener listener, GPoi poi)
    {
        this.briroto = briroto;
        this.listener = listener;
        // The cast requires a GPoiPrivate.
        this.poi = (GPoiPrivate)poi;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        boolean created = false;

        String userId = briroto.getUserManager().getSelf().getId();

        // url: users/<user id>/pois/<poi id>
        url.append("users/");
        url.append(userId);
        url.append("/pois/");
        url.append(poi.getId());

        // Always false, since created is never changed.
        return created;
    }

    @Override
    public int methodType()
    {
        return 4;
    }
}
