/*
 * Runs a place autocomplete query against the briroto base URL and turns the items in the JSON
 * reply into place search results for a GPlaceSearchEnginePrivate. onPreProcess builds the URL
 * from the locale, location and search term and sets the authorization; onProcessResponse fills
 * _results; onComplete passes them to completed, or calls failed when _results is still null.
 * onAbort also reports through failed.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlaceSearchRequest;
import com.briroto.android.api.GPlaceSearchResult;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class PlaceSearchJob extends HttpJob {
    public PlaceSearchJob(GBrirotoPrivate briroto, GPlaceSearchEnginePrivate engine, GPlaceSearchRequest request, String locale) {
        _engine = engine;
        _request = request;
        _locale = locale;
        _imageCache = briroto.getImageCache();
        _baseUrl = briroto.getBaseUrl();
        // The access token is read once here, so the job keeps using it even if the session token
        // changes before the request is sent.
        _accessToken = briroto.getServerPost().getAccessToken();
    }

    @Override
    public boolean checkResponse(int status, int length) {
        // Only a 200 status with a non-empty body is accepted.
        return ((200 == status) && (0 != length));
    }

    @Override
    public int getRetryInterval(int ordinal) {
        return (-1);
    }

    @Override
    public void onAbort() {
        super.onAbort();
        _engine.failed(_request);
    }

    @Override
    public void onComplete() {
        super.onComplete();

        // _results is created as soon as the items array is found, so an "ok" reply in which no
        // item has a usable location completes with an empty list instead of failing.
        if (null != _results) {
            PlaceSearchResultsImpl results = new PlaceSearchResultsImpl(_results, _request);
            _engine.completed(results);
        }
        else {
            _engine.failed(_request);
        }
    }

    @Override
    public void onPreProcess() {
        StringBuilder url = new StringBuilder(256);

        url.append("https://");
        url.append(_baseUrl);
        url.append("/v2/places/autocomplete");

        // args records whether a query parameter has already been written, so the next one starts
        // with '&' rather than '?'. With no locale but a location, the URL gets "?location=..."
        // followed by "&query=...".
        boolean args = false;
        if (!Helpers.isEmpty(_locale)) {
            url.append("?locale=");
            // The locale is appended as given; only the search term below is URL-encoded.
            url.append(_locale);
            args = true;
        }

        GLatLng location = _request.getLocation();
        // The location is left out when it is null or holds no fix.
        if ((null != location) && (location.hasLocation())) {
            url.append(args ? '&' : '?');
            url.append("location=");
            url.append(location.getLatitude());
            url.append(',');
            url.append(location.getLongitude());
            args = true;
        }

        String searchTerm = _request.getSearchTerm();
        if (!Helpers.isEmpty(searchTerm)) {
            url.append(args ? '&' : '?');
            url.append("query=");
            url.append(Helpers.urlEncode(searchTerm));
        }

        // Set the URL
        String surl = url.toString();
        _httpConnection.setUrl(surl);

        // Setup the authorization header
        setAuthorization(_accessToken);
    }

    @Override
    public void onProcessResponse() {
        // Validate response.
        if (!isSucceeded()) {
            return;
        }

        // Create a primitive object from the returned response.
        GPrimitive json = JsonSerializer.toPrimitive(_httpConnection.getResponseDataString());
        if (null == json) {
            return;
        }

        // Get the response result.
        String result = json.getString(Helpers.staticString("result"));
        // Any result other than "ok" leaves _results null, which makes onComplete report failure.
        if (Helpers.isEmpty(result) || !result.equals("ok")) {
            return;
        }

        // Get the response placeholder.
        result = Helpers.staticString("response");
        json = json.get(result);
        if (null == json) {
            return;
        }

        // Get the places.
        result = Helpers.staticString("items");
        json = json.get(result);
        if (null == json) {
            return;
        }

        // For each result.
        int count = json.size();
        // The vector is sized to the item count, but it ends up shorter when items are skipped
        // below.
        _results = new GVector<GPlaceSearchResult>(count);
        for (int ii = 0; ii < count; ++ii) {
            // Get the individual item.
            GPrimitive item = json.get(ii);

            // Validate latitude and longitude.
            double latitude = item.getDouble(Helpers.staticString("lat"));
            double longitude = item.getDouble(Helpers.staticString("lng"));
            GLatLng latlng = new LatLng(latitude, longitude);
            // Items whose coordinates do not form a location are skipped and never reach the
            // engine.
            if (!latlng.hasLocation()) {
                continue;
            }

            // Extract details comprising the result.
            String name  = item.getString(Helpers.staticString("description"));
            String address = item.getString(Helpers.staticString("address"));
            String href = item.getString(Helpers.staticString("url"));
            String imageUrl = item.getString(Helpers.staticString("icon"));

            // Extract phone numbers (If present).
            GVector<String> phoneNumberTypes = null;
            GVector<String> phoneNumbers = null;
            // Phone types and numbers are kept in two vectors at the same index; both stay null
            // when the array is absent or empty.
            GPrimitive phoneNumbersArray = item.get(Helpers.staticString("phone_numbers"));
            if (null != phoneNumbersArray) {
                int numCount = phoneNumbersArray.size();
                if (numCount > 0) {
                    phoneNumberTypes = new GVector<String>(numCount);
                    phoneNumbers = new GVector<String>(numCount);
                    for (int jj = 0; jj < numCount; ++jj) {
                        GPrimitive numInfo = phoneNumbersArray.get(jj);
                        String type = numInfo.getString(Helpers.staticString("type"));
                        phoneNumberTypes.addElement(type);
                        String number = numInfo.getString(Helpers.staticString("number"));
                        phoneNumbers.addElement(number);
                    }
                }
            }

            // Create an image for the icon.
            GImagePrivate image = new AppImage(imageUrl, null);
            image.attachCache(_imageCache);

            // Add the results
            _results.addElement(new PlaceSearchResultData(latlng,
                                                          name,
                                                          address,
                                                          href,
                                                          image,
                                                          phoneNumberTypes,
                                                          phoneNumbers));
        }
    }

    private GVector<GPlaceSearchResult> _results;
    private GPlaceSearchEnginePrivate _engine;
    private GPlaceSearchRequest _request;
    private String _locale;
    private String _baseUrl;
    private String _accessToken;
    private GImageCache _imageCache;
}
