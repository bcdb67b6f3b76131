/*
 * Builds a route request from the origin, destination and travel mode held by a
 * GDirectionsPrivate, signs it with the app id and code read from the "data" section of config,
 * and turns the JSON reply into a travel time and a LocationTrack. onPreProcess sets the URL
 * first; onProcessResponse then fills _trafficTime, _route and _parsed; onComplete hands those
 * three fields to the directions object. The enterprise flag picks both the endpoint and the key
 * casing that parseRoute expects, so the two choices always move together.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Fetches a route from origin to destination of _directions. Only the first route's distance,
 * travel time and shape are kept; onAbort, and a run that reads no route summary, report through
 * failed().
 */
class DirectionsJob3 extends HttpJob {
    public DirectionsJob3(GPrimitive config, GDirectionsPrivate directions) {
        _directions = directions;
        _trafficTime = 0L;

        GPrimitive settings = config.get(Helpers.staticString("data"));
        _enterprise = settings.getBool(Helpers.staticString("enterprise"));
        _app_id = settings.getString(Helpers.staticString("app_id"));
        _app_code = settings.getString(Helpers.staticString("app_code"));
    }

    @Override
    public boolean checkResponse(int status, int length) {
        // Only a 200 status with a non-empty body counts as good, so an empty 200 reply is treated
        // like any other failed status.
        return ((200 == status) && (0 != length));
    }

    @Override
    public int getRetryInterval(int ordinal) {
        // The same value, -1, is returned for every attempt ordinal.
        return (-1);
    }

    @Override
    public void onAbort() {
        super.onAbort();
        _directions.failed();
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // Without a route summary (a failed status, or a body that is empty or holds no route) the
        // directions fail.
        if (_parsed) {
            // The request time is read back from the directions object itself. _route can still be
            // null here when a summary was parsed but the reply had no shape, so set may receive a
            // null track.
            _directions.set(_directions.getRequestTime(), _trafficTime, _route);
        } else {
            _directions.failed();
        }
    }

    @Override
    public void onPreProcess() {
        StringBuilder url = new StringBuilder(256);

        // Host/Endpoint
        url.append(_enterprise ? "https://route.nlp.nokia.com/routing/6.2/calculateroute.json" : "https://route.api.here.com/routing/7.2/calculateroute.json");

        // App Id, App Code
        url.append("?app_id=");
        // The id and code are appended exactly as read from config, with no URL encoding.
        url.append(_app_id);
        url.append("&app_code=");
        url.append(_app_code);

        // Route attributes and waypoints
        url.append("&routeattributes=sh&waypoint0=geo!");
        // Waypoints are written as geo!lat,lng using Java's default double formatting, so an
        // origin of 52.5, 13.4 becomes "waypoint0=geo!52.5,13.4".
        GLatLng loc = _directions.getOrigin();
        url.append(loc.getLatitude());
        url.append(',');
        url.append(loc.getLongitude());
        loc = _directions.getDestination();
        url.append("&waypoint1=geo!");
        url.append(loc.getLatitude());
        url.append(',');
        url.append(loc.getLongitude());
        // The mode value ends in ';' so that the word appended by the switch below completes it,
        // e.g. "&mode=fastest;pedestrian".
        url.append( _enterprise ? "&mode=fastestNow;" : "&mode=fastest;");

        // Travel mode
        switch (_directions.getTravelMode()) {
        // Only mode 3 asks for a pedestrian route; modes 1, 2 and 5 and any other value all fall
        // back to car.
        case 1:
        case 2:
            url.append("car");
            break;

        case 3:
            url.append("pedestrian");
            break;

        case 5:
            url.append("car");
            break;

        default:
            url.append("car");
            break;
        }

        // Set the URL
        String surl = url.toString();
        _httpConnection.setUrl(surl);
    }

    @Override
    public void onProcessResponse() {
        // Validate response.
        if (!isSucceeded()) {
            return;
        }

        // Get response as string.
        String data = _httpConnection.getResponseDataString();
        // An empty body returns before parsing, leaving _parsed false so that onComplete reports
        // failure.
        if (Helpers.isEmpty(data)) {
            return;
        }

        GPrimitive json = JsonSerializer.toPrimitive(data);
        parseRoute(json);
    }

    private void parseRoute(GPrimitive json) {
        if (null == json) {
            return;
        }

        // Enterprise replies use capitalised keys ("Response", "Route", "Summary" and so on) while
        // the others use lower camel case; the keys are resolved once here for the whole parse.
        String STR_RESPONSE        = Helpers.staticString(_enterprise ? "Response" : "response");
        String STR_ROUTE           = Helpers.staticString(_enterprise ? "Route" : "route");
        String STR_SUMMARY         = Helpers.staticString(_enterprise ? "Summary" : "summary");
        String STR_DISTANCE        = Helpers.staticString(_enterprise ? "Distance" : "distance");
        String STR_BASETIME        = Helpers.staticString(_enterprise ? "BaseTime" : "baseTime");
        String STR_TRAFFIC         = Helpers.staticString(_enterprise ? "TrafficTime" : "trafficTime");
        String STR_SHAPE           = Helpers.staticString(_enterprise ? "Shape" : "shape");

        // calculateroute
        GPrimitive response = json.get(STR_RESPONSE);
        if (null == response) {
            return;
        }

        // route
        GPrimitive route = response.get(STR_ROUTE);
        if (null == route) {
            return;
        }

        // route[0]
        int count = route.size();
        // An empty route array returns without setting _parsed, which makes the job fail.
        if (0 == count) {
            return;
        }

        // Only the first route is read; any alternatives in the array are ignored.
        GPrimitive routeobj = route.get(0);
        GPrimitive summary = routeobj.get(STR_SUMMARY);
        if (null == summary) {
            return;
        }

        // The distance is narrowed from long to int before being stored on the track.
        int distance = (int) summary.getLong(STR_DISTANCE);

        // The traffic time is preferred, with the base time as fallback when that key is absent.
        // The result is multiplied by 1000, so a value of 125 is stored as 125000.
        long traffic = summary.hasKey(STR_TRAFFIC) ? summary.getLong(STR_TRAFFIC) : summary.getLong(STR_BASETIME);
        _trafficTime = traffic * 1000L;
        // _parsed is set before the shape is read, so a summary on its own counts as success even
        // when the shape is missing or holds no usable points.
        _parsed = true;

        GPrimitive shape = routeobj.get(STR_SHAPE);
        if (null != shape) {
            // Build the route track from the shape points
            LocationTrack track = new LocationTrack(3);
            for (int ii = 0, size = shape.size(); ii < size; ++ii) {
                // Each shape point is a "lat,lng" string; "52.5,13.4" gives latitude 52.5 and
                // longitude 13.4, and a point that splits into fewer than two parts is skipped.
                String loc = shape.getString(ii);
                GVector<String> splits = Helpers.split(loc, ",");
                if ((null == splits) || (splits.size() < 2)) {
                    continue;
                }
                double lat = Helpers.toDouble(splits.elementAt(0));
                double lng = Helpers.toDouble(splits.elementAt(1));
                // Only the coordinates are known, so the time is 0 and the remaining five float
                // fields are NaN.
                track.addCore(new Location(0L, lat, lng, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN));
            }
            // The track distance comes from the summary rather than being computed from the
            // points.
            track.setDistance(distance);
            _route = track;
        }
    }

    private GDirectionsPrivate  _directions;
    private String              _app_id;
    private String              _app_code;
    private long                _trafficTime;
    private boolean             _enterprise;
    private GTrackPrivate       _route;
    private boolean             _parsed;
}
