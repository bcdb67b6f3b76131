package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Asks an in-flight status server once for the flight and the aircraft's position. The answer
 * {"flight_id","profile","handoff_ready","provider","config","location_provider_override",
 * "location":{"t","lat","lng",..}} is reported in parts: a flight, a provider configuration, and
 * last either the position or, without one, the end of the poll. The request is not retried; the
 * callers poll again on their own.
 */
class LocationRequestJob extends HttpJob
{
    /**
     * Receives the results of one poll. Each caller takes the parts it needs.
     */
    public interface LocationRequestCallbacks
    {
        /** The poll produced a position. */
        void locationChanged(GLocation location);

        /** The poll ended without a position. */
        void onPollDone();

        default void onFlightDetected(String flightId, GPrimitive profile, boolean handoffReady)
        {
        }

        default void providerConfigured(String provider, GPrimitive config, boolean locationProviderOverride)
        {
        }
    }

    /**
     * @param authority address of the status server, with or without a scheme
     */
    public LocationRequestJob(LocationRequestCallbacks callbacks, String authority)
    {
        m_callbacks = callbacks;
        m_url = (null != authority) && (authority.indexOf("://") < 0) ? StaticConfig.HTTPS() + authority : authority;
    }

    @Override
    public void onPreProcess()
    {
        if (Helpers.isEmpty(m_url))
        {
            _abortHttp = true;
            return;
        }
        _httpConnection.setUrl(m_url);
        _httpConnection.setRequestHeader(Helpers.staticString("Accept"), Helpers.staticString("application/json"));
    }

    @Override
    public void onProcessResponse()
    {
        if (!isSucceeded())
        {
            return;
        }
        m_status = JsonSerializer.toPrimitive(_httpConnection.getResponseDataString());
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        GPrimitive status = m_status;
        GLocation location = null;
        if ((null != status) && status.isObject())
        {
            String flightId = status.getString(Helpers.staticString("flight_id"));
            if (!Helpers.isEmpty(flightId))
            {
                m_callbacks.onFlightDetected(flightId, status.get(Helpers.staticString("profile")), status.getBool(Helpers.staticString("handoff_ready")));
            }

            String provider = status.getString(Helpers.staticString("provider"));
            if (!Helpers.isEmpty(provider))
            {
                m_callbacks.providerConfigured(provider, status.get(Helpers.staticString("config")), status.getBool(Helpers.staticString("location_provider_override")));
            }

            GPrimitive position = status.get(Helpers.staticString("location"));
            if ((null != position) && position.isObject() && position.hasKey(Helpers.staticString("lat")) && position.hasKey(Helpers.staticString("lng")))
            {
                Location fix = new Location();
                fix.decode(position);
                if (0 == fix.getTime())
                {
                    fix.setTime(Concurrent.getTime());
                }
                location = fix;
            }
        }

        if (null != location)
        {
            m_callbacks.locationChanged(location);
        }
        else
        {
            m_callbacks.onPollDone();
        }
    }

    @Override
    public void onAbort()
    {
        super.onAbort();
        m_callbacks.onPollDone();
    }

    @Override
    public int getRetryInterval(int failures)
    {
        return -1;
    }

    private LocationRequestCallbacks m_callbacks;
    private String m_url;
    private GPrimitive m_status;
}
