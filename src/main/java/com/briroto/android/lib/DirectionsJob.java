/*
 * Requests a route between two points over HTTP and writes the outcome back into the
 * `GDirectionsPrivate` request. `onPreProcess` builds the URL from the host, origin, destination,
 * optional provider and travel mode, and sets authorization. `onProcessResponse` parses the JSON
 * body only when the HTTP job succeeded. `parseResponse` sets `succeeded`, `noRoute`, `travelTime`
 * and `route`. `onComplete` then reports exactly one of three outcomes, checking `succeeded`
 * before `noRoute`. `onAbort` always reports failure.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/*package*/ class DirectionsJob extends HttpJob {

	/**
	 * These stay false unless `parseResponse` sets them, so any response that is missing, empty or
	 * unparseable ends as a plain failure in `onComplete`.
	 */
	private boolean succeeded;
	private boolean noRoute;
	private long travelTime;
	private GTrack route;
	private GDirectionsPrivate directionsRequest;
	private String baseHost;
	private String authorization;
	private String provider;

	public DirectionsJob(String baseHost, GPrimitive settings, String authorization, GDirectionsPrivate request) {
		this.baseHost = baseHost;
		this.authorization = authorization;
		directionsRequest = request;

		travelTime = 0;
		succeeded = false;
		noRoute = false;

		// Extract provider.
		GPrimitive entity = settings.get(Helpers.staticString("data"));
		if (null != entity) {
			provider = entity.getString(Helpers.staticString("provider"));
		}
	}

	private void parseResponse(GPrimitive payload) {
		// Validate.
		if (null == payload) {
			return;
		}

		// Check for explict no route found response.
		String result = payload.getString(Helpers.staticString("result"));
		int travelMode = directionsRequest.getTravelMode();
		// An explicit no-route is recognised only for travel modes other than 0 and 1. For
		// example, mode 3 with meta.error "no_route" sets `noRoute`. Mode 1 with the same reply
		// falls to the "ok" check, which fails, so `onComplete` calls `failed()`.
		if ((!Helpers.isEmpty(result)) && (result.equals("failure")) && (travelMode != 1) && (travelMode != 0)) {
			GPrimitive meta = payload.get(Helpers.staticString("meta"));
			if (null != meta) {
				String error = meta.getString(Helpers.staticString("error"));
				if ((!Helpers.isEmpty(error)) && (error.equals("no_route") || error.equals("external_error"))) {
					noRoute = true;
					return;
				}
			}
		}

		if ((!Helpers.isEmpty(result)) && result.equals("ok")) {
			// It should be a route summary.
			GPrimitive response = payload.get(Helpers.staticString("response"));
			if (null == response) {
				return;
			}

			// Grab the times.
			GPrimitive summary = response.get(Helpers.staticString("summary"));
			if (null == summary) {
				return;
			}

			// It succeeded, at least we have a response.
			succeeded = true;
			// The long distance is cast to int, so values beyond the int range would wrap.
			int distance = (int)summary.getLong(Helpers.staticString("distance"));
			// Traffic-aware time is preferred, and "travel_time" is used only when "traffic_time"
			// is absent.
			if (summary.hasKey(Helpers.staticString("traffic_time"))) {
				travelTime = summary.getLong(Helpers.staticString("traffic_time"));
			} else {
				travelTime = summary.getLong(Helpers.staticString("travel_time"));
			}

			// It should also look like a track.
			GPrimitive line = response.get(Helpers.staticString("line"));
			if (null != line) {
				route = TrackDecoder.decode(line.getString(Helpers.staticString("points")));

				// Set distance and source.
				((GTrackPrivate)route).setSource(4);
				((GTrackPrivate)route).setDistance(distance);
			}
		}
	}

	@Override
	public void onAbort() {
		super.onAbort();
		directionsRequest.failed();
	}

	@Override
	public void onComplete() {
		super.onComplete();
		if (succeeded) {
			directionsRequest.set(directionsRequest.getRequestTime(), travelTime, route);
		} else if (noRoute) {
			directionsRequest.noRouteFound();
		} else {
			directionsRequest.failed();
		}
	}

	@Override
	public void onPreProcess() {
		// Build the route URL.
		StringBuilder builder = new StringBuilder(256);
		builder.append("https://");
		builder.append(baseHost);
		builder.append("/v2/maps/route?start=");
		GLatLng start = directionsRequest.getOrigin();
		builder.append(start.getLatitude());
		builder.append(',');
		builder.append(start.getLongitude());
		GLatLng end = directionsRequest.getDestination();
		builder.append("&end=");
		builder.append(end.getLatitude());
		builder.append(',');
		builder.append(end.getLongitude());

		// Add optional provider.
		if (false == Helpers.isEmpty(provider)) {
			builder.append("&provider=");
			builder.append(provider);
		}

		// Add travel mode.
		builder.append("&travel_mode=");
		// Only modes 2, 3 and 5 get their own names. Mode 1, mode 0 and any other value, such as
		// 4, send "drive".
		switch (directionsRequest.getTravelMode()) {
			case 2:
				builder.append("cycle");
				break;

			case 3:
				builder.append("walk");
				break;

			case 5:
				builder.append("transit");
				break;

			case 1:
			default:
				builder.append("drive");
				break;
		}

		// Create the connection.
		String url = builder.toString();
		_httpConnection.setUrl(url);
		HttpJob.setAuthorization(_httpConnection, authorization);
	}

	@Override
	public void onProcessResponse() {
		// Validate.
		if (!isSucceeded()) {
			return;
		}
		String text = _httpConnection.getResponseDataString();
		if (Helpers.isEmpty(text)) {
			return;
		}

		// Parse response.
		GPrimitive object = JsonSerializer.toPrimitive(text);
		parseResponse(object);
	}

	@Override
	public boolean checkResponse(int statusCode, int contentLength) {
		// Only a 200 status with a non-zero length passes. A negative length still passes, because
		// only 0 is rejected.
		return (200 == statusCode && 0 != contentLength);
	}

	@Override
	public int getRetryInterval(int retry) {
		return -1;
	}
}
