/*
 * A request on one of the current user's POIs, addressed as users/, the user's own account ID,
 * /pois/, and the POI ID.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPoi;

/**
 * Encapsulates a request on one of the user's POIs.
 */
class UserPoiRequest extends Request
{
    /**
     * Constructor.
     */
    public UserPoiRequest(GBriroto briroto, ResponseListener listener, GPoi poi)
    {
        _briroto = briroto;
        this.listener = listener;
        // The cast requires a GPoiPrivate; passing any other GPoi throws ClassCastException here.
        _poi = (GPoiPrivate)poi;
    }

    /**
     * Generates URL for server communication.
     */
    @Override
    public boolean url(StringBuilder url)
    {
        // The account ID is looked up on every url() call, so it reflects the self user at that
        // moment, not at construction.
        String accId = _briroto.getUserManager().getSelf().getId();

        url.append("users/");
        url.append(accId);
        url.append("/pois/");
        url.append(_poi.getId());

        return false;
    }

    public int methodType() { return 1; }

    private GBriroto _briroto;
    private GPoiPrivate _poi;
}
