/*
 * Fetches directions between the origin and destination of a GDirectionsPrivate from the Google
 * Maps Directions JSON service and stores the result back into it. onPreProcess builds the query
 * URL. onProcessResponse streams the body through DirectionsJsonHandler, which picks out duration,
 * distance and the encoded overview polyline. onComplete then passes the request time, ETA and
 * track to the directions object, or reports failure if nothing was parsed. PolylineDecoder turns
 * the polyline text into a LocationTrack.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;
import com.briroto.android.lib.json.JsonParser;

class DirectionsJob2 extends HttpJob
{
    /**
     * Constructor.
     */
    public DirectionsJob2(GDirectionsPrivate directions)
    {
        // Initialize everything
        _directions = directions;
    }

    //
    // HttpJob Methods
    //

    @Override
    public void onAbort()
    {
        // An abort always reports failure to the directions object.
        super.onAbort();
        _directions.failed();
    }

    @Override
    public void onComplete()
    {
        super.onComplete();
        // _handler is assigned only when onProcessResponse parsed a successful reply, so null here
        // means the request failed.
        if (null != _handler)
        {
            GTrackPrivate track = _handler.getTrack();
            if (null != track)
            {
                track.setDistance(_handler.getDistance());
            }
            GDirectionsPrivate directions = _directions;
            // The original request time is passed back unchanged. The track may be null when no
            // polyline was found, and the ETA is still stored.
            directions.set(directions.getRequestTime(), _handler.getEta(), track);
        }
        else
        {
            _directions.failed();
        }
    }

    @Override
    public void onPreProcess()
    {
        StringBuilder url = new StringBuilder(256);
        url.append("https://maps.googleapis.com/maps/api/directions/json?sensor=true&origin=");
        GLatLng origin = _directions.getOrigin();
        url.append(origin.getLatitude()).append(',').append(origin.getLongitude());
        GLatLng destination = _directions.getDestination();
        url.append("&destination=").append(destination.getLatitude()).append(',').append(destination.getLongitude());
        // Modes 1, 2, 3 and 5 each add a mode parameter; any other value adds none.
        switch (_directions.getTravelMode()) {
            case 1:
                url.append("&mode=driving");
                break;
            case 2:
                url.append("&mode=bicycling");
                break;
            case 3:
                url.append("&mode=walking");
                break;
            case 5:
                url.append("&mode=transit");
                break;
        }
        // Talk to the host.
        _httpConnection.setUrl(url.toString());
    }

    @Override
    public void onProcessResponse()
    {
        // Ensure we have a good response
        if (!isSucceeded())
        {
            return;
        }

        // Create the parser
        JsonParser parser = new JsonParser();
        parser.pushHandler(_handler = new DirectionsJsonHandler());
        parser.parse(_httpConnection.getResponseDataString());
    }

    @Override
    public boolean checkResponse(int responseCode, int contentLength)
    {
        // Only status 200 with a non-zero length passes; 204, or 200 with length 0, fails, while a
        // negative length still passes.
        return ((200 == responseCode)
             && (0 != contentLength));
    }

    @Override
    public int getRetryInterval(int failures)
    {
        // Returns -1 for every failure count.
        return -1;
    }


    //
    // DirectionsJsonHandler Class
    //

    private static class DirectionsJsonHandler extends JsonHandlerBasic
    {
        //
        // Members
        //

        private GTrackPrivate   _track;
        /**
         * Holds the name of the current pair and is cleared by endPair, so primitive() matches
         * keys only inside that pair.
         */
        private String          _currKey;
        private boolean         _readingDuration = false;
        private boolean         _readingDistance = false;
        private boolean         _readingPolyline = false;
        /**
         * Both stay 0 when the response has no duration or distance.
         */
        private long            _eta = 0;
        private int             _distance = 0;

        //
        // Accessors
        //

        public int getDistance()
        {
            return _distance;
        }

        public long getEta()
        {
            return _eta;
        }

        public GTrackPrivate getTrack()
        {
            return _track;
        }

        //
        // JsonHandler (Overrides)
        //

        @Override
        public boolean endPair(int depth)
        {
            _currKey = null;
            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive value)
        {
            // Direction events
            if ((_readingDuration)
            && (_currKey.equals("value"))) {
                // Scales the duration value by 1000 (754 becomes 754000) and clears the flag, so
                // later 'value' keys are not read as duration.
                _eta = value.getLong() * 1000L;
                _readingDuration = false;
            } else if ((_readingDistance)
                    && (_currKey.equals("value"))) {
                _distance = (int)value.getLong();
                _readingDistance = false;
            } else if ((_readingPolyline)
                    && (_currKey.equals("points"))) {
                // The polyline flag stays set, so any later 'points' string replaces the decoded
                // track.
                _track = PolylineDecoder.decodePolyline(value.getString(true));
            }
            return true;
        }

        @Override
        public boolean startPair(int depth, String name)
        {
            _currKey = name;
            // Depths are the nesting levels the parser reports: overview_polyline is matched at
            // level 3, and duration and distance at level 5.
            if (3 == depth) {
                if (name.equals("overview_polyline")) {
                    _readingPolyline = true;
                }
            } else if (5 == depth) {
                if (name.equals("duration")) {
                    _readingDuration = true;
                } else if (_currKey.equals("distance")) {
                    _readingDistance = true;
                }
            }
            return true;
        }
    }


    //
    // PolylineDecoder Class
    //

    private static class PolylineDecoder
    {
        /**
         * Decodes the encoded polyline format. Each number is built from 5-bit chunks, each
         * character minus 63 ('?'), and the 0x20 bit marks that another chunk follows. Results are
         * sign-folded deltas from the previous point in units of 1e-5 degrees.
         */
        public static GTrackPrivate decodePolyline(String encoded)
        {
            // Check that the string isn't empty
            if (Helpers.isEmpty(encoded))
            {
                // An empty or null string gives no track rather than an empty one.
                return null;
            }

            // Create the track that receives the decoded points
            LocationTrack track = new LocationTrack(1);

            // Read through the encoded array of characters
            int index = 0;
            int len = encoded.length();
            int lat = 0;
            int lng = 0;
            char[] encodedCharArray = encoded.toCharArray();
            while (index < len)
            {
                // Extract the next latitude component from the encoded set
                int i = 0;
                int result = 0;
                int b;
                do
                {
                    if (index >= len)
                    {
                        // Input that ends in the middle of a value returns the points decoded so
                        // far, or null if there are none.
                        return ((0 != track.length()) ? track : null);
                    }
                    char encodedChar;
                    encodedChar = encodedCharArray[index++];
                    // A doubled backslash counts as one character, so text that kept an escaped
                    // backslash decodes correctly.
                    if ((encodedChar == '\\')
                    && (index < len)
                    && (encodedCharArray[index] == '\\'))
                    {
                        index++;
                    }

                    b = encodedChar - '?';
                    result |= ((b & 0x1f) << i);
                    i += 5;
                }
                while (b >= 0x20);

                // Odd results are negative: 3 gives ~1 = -2 and 4 gives 2. The delta then adds to
                // the running latitude, for example 3850000 becomes 38.5 degrees.
                lat += (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));

                // Check for no more data
                if (index >= len)
                {
                    // A latitude with no longitude after it is dropped.
                    break;
                }

                // Extract the next longitude component from the encoded set
                result = 0;
                i = 0;
                do
                {
                    if (index >= len)
                    {
                        return ((0 != track.length()) ? track : null);
                    }
                    char encodedChar;
                    encodedChar = encodedCharArray[index++];
                    if ((encodedChar == '\\')
                    && (index < len)
                    && (encodedCharArray[index] == '\\'))
                    {
                        index++;
                    }

                    b = encodedChar - '?';
                    result |= ((b & 0x1f) << i);
                    i += 5;
                }
                while (b >= 0x20);

                lng += (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));

                // Add a new position
                track.addCore(new Location(0L,
                                           lat / 100000.0,
                                           lng / 100000.0, Float.NaN, Float.NaN, Float.NaN,
                                           Float.NaN,
                                           Float.NaN));
            }

            // Return final track
            return ((0 != track.length()) ? track : null);
        }
    }


    //
    // Members
    //

    private GDirectionsPrivate _directions;
    private DirectionsJsonHandler _handler;
}
