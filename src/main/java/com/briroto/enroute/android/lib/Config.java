package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;

public class Config
{
    /**
     * These are compile-time constants. Code built against them copies the values in, so changing
     * them means rebuilding that code too.
     */
    public final static int ENROUTE_SDK_MAJOR = 2;
    public final static int ENROUTE_SDK_MINOR = 109;
    public final static int ENROUTE_SDK_BUGFIX = 0;

    public final static int ENROUTE_SDK_BUILD = 300;

    public final static int ENROUTE_SDK_ITER = 0;

    public final static int ENROUTE_SDK_STATUS = 0;

    /**
     * The minimum SDK build number supported
     */
    public final static int MIN_SDK_BUILD = 1;

    // the base url to use
    public static String BASE_URL()
    {
        // Host name only, with no scheme, port or path.
        return CoreFactory.createString("api.enterprise.example");
    }

    // returns the api version path to add on e.g. /api/v1/
    public static String API_VERSION()
    {
        // Has slashes at both ends, unlike the "api/v1/" prefix that the batch queue puts before
        // each call url.
        return CoreFactory.createString("/api/v1/");
    }

    // the http protocol to use for the api calls
    public static String HTTPS()
    {
        // Includes the "://" separator, so a host can be appended directly.
        String HTTPS = "https://";
        return CoreFactory.createString(HTTPS);
    }

    // configuration keys
    public static String CLIENT_ID()
    {
        return CoreFactory.createString("YOUR_CLIENT_ID");
    }

    // the period to run refreshes in auto refresh mode
    public  static final long          AUTO_REFRESH_PERIOD = 30000;
    // flag to turn off/on the auto refresh feature
    public  static final boolean        AUTO_REFRESH = false;

    // flag to turn off/on the auto extend feature
    public  static final boolean        AUTO_EXTEND = true;

    // flag to turn off/on the share speed
    public  static final boolean        SHARE_SPEED = true;

    // flag to turn off/on the confirm duration prompt
    public  static final boolean        CONFIRM_DURATION = true;

    // default duration to set a sender's task to - aka the length of time the briroto is valid for
    public  static final int           DEFAULT_DURATION = 60 * 60 * 1000; // in milliseconds one hour

    // the default delay to use when updating the eta
    public  static final long          DEFAULT_ETA_QUERY_PERIOD = 60000;

    // the delay to use when performing the manual refresh
    public static long      MANUAL_REFRESH_DELAY() { return 5000; }

    // our partner id
    public static final int USER_MESSAGE_PARTNER_ID = 2152;

    // default raduius for geo-trigger based events
    public  static final long DEFAULT_GEO_TRIGGER_RADIUS = 100;

    // default time to use for stopovers
    public  static final long DEFAULT_STOPOVER_TIME = 360000; // 6 minutes

    //XOA specific constants
    public static final long XOA_DEFAULT_GEOFENCE_FILTER_RADIUS = 50000;
}
