/*
 * Request whose path targets the pois resource of the user returned by getSelf.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GUser;

class PoisRequest extends Request
{
    private GBriroto briroto;

    public PoisRequest(GBriroto briroto, ResponseListener listener) {
        this.briroto = briroto;
        this.listener = listener;
    }

    @Override
    public int methodType() {
        return 1;
    }

    @Override
    public boolean url(StringBuilder url) {
        // The user id is read when the URL is built, not in the constructor, so a self user must
        // exist by then.
        GUser self = briroto.getUserManager().getSelf();

        url.append("users/");
        url.append(self.getId());
        url.append("/pois");

        return false;
    }
}
