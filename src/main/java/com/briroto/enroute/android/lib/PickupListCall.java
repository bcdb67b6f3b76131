/*
 * Fetches one page of at most 100 pickups for an organization and a phase filter, sorted by
 * ascending created time. The new pickups are appended to a list that may come from earlier pages.
 * The listener receives the list plus a next-page token while the server's count exceeds what has
 * been collected, and a null token once it does not. Passing that list and token into a new call
 * continues the same accumulation.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GOrganization;
import com.briroto.enroute.android.api.GPickup;

/**
 * Briroto EnRoute Pickup List Call.
 * This should only be used internally by the EnRoute library.
 */
class PickupListCall extends ApiCall
{
    public PickupListCall(
        GOrganization organization,
        long finalLookbackTime,
        String phaseParameter,
        String paginationToken,
        GVector<GPickup> pickups,
        GApiCallListener listener)
    {
        _org = organization;
        _finalLookbackTime = finalLookbackTime;
        _phaseParameter = phaseParameter;
        _paginationToken = paginationToken;
        _pickups = pickups;
        _listener = listener;
    }

    @Override
    public String url()
    {
        StringBuilder uri = new StringBuilder(256);
        uri.append("org/");
        uri.append(Helpers.toString(_org.getId()));
        uri.append("/pickups?sort_by=created_time&sort_mode=asc&phase=");
        uri.append(_phaseParameter);
        uri.append("&limit=100");
        // The completed_from filter is added only for a positive lookback time. 0 or a negative
        // value leaves it out.
        if (_finalLookbackTime > 0) {
            uri.append("&completed_from=");
            uri.append(Helpers.toString(_finalLookbackTime));
        }
        // A null token requests the first page.
        if (_paginationToken != null) {
            uri.append("&next_page_token=");
            uri.append(_paginationToken);
        }
        return uri.toString();
    }

    @Override
    public void process(GPrimitive resp)
    {
        // Dissect response

        GPrimitive pickups = resp.get(H.str("pickups"));
        if (pickups != null) {
            // Create the list if none was passed in
            if (_pickups == null) {
                // A fresh list is sized to this page when no earlier pages were passed in.
                _pickups = new GVector<GPickup>(pickups.size());
            }
            // Add the new pickups
            for (GPrimitive pickup : pickups.getArray()) {
                _pickups.addElement(new Pickup(pickup));
            }
            // Look for a continuation token
            GPrimitive count = resp.get(H.str("count"));
            GPrimitive paginationToken = resp.get(H.str("next_page_token"));
            // A token is passed on only when both count and next_page_token are present. Otherwise
            // the list is reported as complete.
            if ((count != null) && (paginationToken != null)) {
                long countValue = count.getLong();
                String paginationTokenValue = paginationToken.getString();
                // More pickups remain than collected so far, so pass on the token
                if (countValue > _pickups.size()) {
                    _listener.complete(_pickups, paginationTokenValue);
                    return;
                }
            }
            // List is complete
            _listener.complete(_pickups, null);
        } else {
            // Nothing returned
            GVector<GPickup> pickups2 = (_pickups != null) ? _pickups : new GVector<GPickup>();
            // With no pickups key, the listener still gets a non-null list: the one passed in, or
            // a new empty vector.
            _listener.complete(pickups2, null);
        }
    }

    private GOrganization _org;
    private long _finalLookbackTime;
    private String _phaseParameter;
    private String _paginationToken;
    private GVector<GPickup> _pickups;
}
