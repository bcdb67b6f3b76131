/*
 * Builds the request that sends an edited POI: the path names the original POI's id, while the
 * body is the updated POI encoded by PoiCodec and serialized to a JSON string.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPoi;
import com.briroto.android.lib.json.JsonSerializer;

class PoiPostRequest extends Request {
    public PoiPostRequest(GBriroto briroto, ResponseListener response, GPoi origPoi, GPoi poi) {
        _briroto = briroto;
        listener = response;
        // Both casts throw ClassCastException unless the arguments are GPoiPrivate instances.
        _poi = (GPoiPrivate) origPoi;
        _updatedPoi = (GPoiPrivate) poi;
    }

    @Override
    public boolean url(StringBuilder sb) {
        sb.append("users/self/pois/");
        sb.append(_poi.getId());
        return false;
    }

    @Override
    public int methodType() {
        return 3;
    }

    @Override
    public String post() {
        return JsonSerializer.toString(PoiCodec.encode(_updatedPoi, true));
    }

    private GBriroto _briroto;
    private GPoiPrivate _poi;
    private GPoiPrivate _updatedPoi;
}
