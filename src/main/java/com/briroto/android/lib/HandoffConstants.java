package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Ids, names and defaults of the built-in handoff providers.
 */
class HandoffConstants
{
    /**
     * Provider id of the in-flight Wi-Fi provider. toolbox/AirplaneMode compares against the same
     * value.
     */
    public static String GOGO_PROVIDER_ID()
    {
        return Helpers.staticString("gogo");
    }

    /**
     * Source name written into the ownership data of tickets handed off in flight.
     */
    public static String GOGO_HANDOFF_PROVIDER()
    {
        return Helpers.staticString("gogo_handoff");
    }

    /**
     * Default SSID of the in-flight network.
     */
    public static String GOGO_WIFI_SSID()
    {
        return Helpers.staticString("gogoinflight");
    }

    /**
     * Default in-flight status endpoint, polled for the flight and the aircraft position.
     */
    public static String INFLIGHT_REST_ENDPOINT()
    {
        return Helpers.staticString("https://airborne.gogoinflight.com/abp/ws/absServices/statusTray");
    }

    public static String MOJIO_PROVIDER_ID()
    {
        return Helpers.staticString("mojio");
    }

    public static String TICKET_HANDOFF_PROVIDER_ID()
    {
        return Helpers.staticString("ticket");
    }

    public static String TICKET_HANDOFF_PROVIDER()
    {
        return Helpers.staticString("Ticket handoff");
    }
}
