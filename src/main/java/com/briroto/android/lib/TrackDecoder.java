package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GLocation;

import java.util.Enumeration;

/**
 * Converts tracks to and from the encoded polyline text used for routes: each coordinate is a
 * zigzag-encoded delta in units of 1e-5 degrees, written as 5-bit groups offset by '?' (63), with
 * bit 0x20 marking that another group follows. For example the points (38.5, -120.2),
 * (40.7, -120.95) encode as "_p~iF~ps|U_ulLnnqC".
 */
class TrackDecoder
{
    /**
     * Decoded points have time 0 and no other values. Empty or null text gives an empty track;
     * text cut off inside a value keeps the points decoded before it.
     */
    public static GTrack decode(String encoded)
    {
        LocationTrack track = new LocationTrack();
        if (null == encoded)
        {
            return track;
        }

        int index = 0;
        int len = encoded.length();
        int lat = 0;
        int lng = 0;
        while (index < len)
        {
            int[] value = new int[1];
            index = readValue(encoded, index, value);
            if (index < 0)
            {
                break;
            }
            lat += value[0];

            index = readValue(encoded, index, value);
            if (index < 0)
            {
                break;
            }
            lng += value[0];

            track.addCore(new Location(0L, lat / 100000.0, lng / 100000.0,
                                       Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN));
        }
        return track;
    }

    /**
     * Null or an empty track gives "".
     */
    public static String encodeTrack(GTrack track)
    {
        StringBuilder sb = new StringBuilder();
        if (null == track)
        {
            return sb.toString();
        }

        long lastLat = 0;
        long lastLng = 0;
        Enumeration<GLocation> locations = track.getLocations().elements();
        while (locations.hasMoreElements())
        {
            GLocation location = locations.nextElement();
            long lat = Math.round(location.getLatitude() * 100000.0);
            long lng = Math.round(location.getLongitude() * 100000.0);
            writeValue(sb, lat - lastLat);
            writeValue(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    /**
     * Reads one value starting at index into value[0]. Returns the index after it, or -1 when the
     * text ends inside the value.
     */
    private static int readValue(String encoded, int index, int[] value)
    {
        int len = encoded.length();
        int result = 0;
        int shift = 0;
        int b;
        do
        {
            if (index >= len)
            {
                return -1;
            }
            b = encoded.charAt(index++) - 63;
            result |= (b & 0x1f) << shift;
            shift += 5;
        }
        while (b >= 0x20);

        value[0] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
        return index;
    }

    private static void writeValue(StringBuilder sb, long value)
    {
        long v = (value < 0) ? ~(value << 1) : (value << 1);
        while (v >= 0x20)
        {
            sb.append((char)((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char)(v + 63));
    }
}
