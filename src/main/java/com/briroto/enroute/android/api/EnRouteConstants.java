/*
 * Holds the SDK's shared codes. String values cover phases, pickup triggers, session control
 * modes, travel modes and confirmation images. Int codes cover task, session, operation, logout
 * and authentication states. It also sets timing and size limits. Each string value is exposed as
 * a static method that calls CoreFactory.createString each time it is used, not as a field, while
 * the numeric codes are compile-time int or long constants. Time limits are written as products of
 * their units so the breakdown stays readable.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.core.CoreFactory;

/**
 * Top level container for all constants.
 */
public class EnRouteConstants
{
    // Key for phase property
    public static String PHASE_PROPERTY_KEY() { return CoreFactory.createString("phase"); }

    // Possible values for phase property
    public static String PHASE_PROPERTY_UNKNOWN() { return CoreFactory.createString("unknown"); }
    /**
     * The phase strings are lowercase, with an underscore in "not_completed". Match them with
     * equals, because the code shown gives no shared instance that could be compared by reference.
     */
    public static String PHASE_PROPERTY_PRE() { return CoreFactory.createString("pre"); }
    public static String PHASE_PROPERTY_ETA() { return CoreFactory.createString("eta"); }
    public static String PHASE_PROPERTY_NEW() { return CoreFactory.createString("new"); }
    public static String PHASE_PROPERTY_LIVE() { return CoreFactory.createString("live"); }
    public static String PHASE_PROPERTY_ARRIVED() { return CoreFactory.createString("arrived"); }
    public static String PHASE_PROPERTY_FEEDBACK() { return CoreFactory.createString("feedback"); }
    public static String PHASE_PROPERTY_COMPLETING() { return CoreFactory.createString("completing"); }
    public static String PHASE_PROPERTY_COMPLETED() { return CoreFactory.createString("completed"); }
    public static String PHASE_PROPERTY_NOT_COMPLETED() { return CoreFactory.createString("not_completed"); }
    public static String PHASE_PROPERTY_CANCELLED() { return CoreFactory.createString("cancelled"); }
    public static String PHASE_PROPERTY_READY() { return CoreFactory.createString("ready"); }
    public static String PHASE_PROPERTY_SCHEDULED() { return CoreFactory.createString("scheduled"); }
    public static String PHASE_PROPERTY_QUASI() { return CoreFactory.createString("quasi"); }

    // Simplified pickup trigger names
    public static String PICKUP_TRIGGER_GEOFENCE() { return CoreFactory.createString("pickup_geocircle"); }
    /**
     * Both trigger strings carry a "pickup_" prefix, and the geofence trigger's string says
     * "geocircle", not "geofence".
     */
    public static String PICKUP_TRIGGER_ETA() { return CoreFactory.createString("pickup_eta"); }

    // Task states
    public static final int TASK_STATE_CREATED = 1;
    /**
     * Task states run from 1 to 5 with no zero entry, unlike the session state, completion reason
     * and logout reason groups, which reserve 0 for unknown.
     */
    public static final int TASK_STATE_STARTING = 2;
    public static final int TASK_STATE_STARTED = 3;
    public static final int TASK_STATE_FAILED_TO_START = 4;
    public static final int TASK_STATE_COMPLETED = 5;

    public static final int SESSION_STATE_UNKNOWN = 0;
    public static final int SESSION_STATE_CREATED = 1;
    public static final int SESSION_STATE_STARTING = 2;
    public static final int SESSION_STATE_STARTED = 3;
    public static final int SESSION_STATE_COMPLETING = 4;
    public static final int SESSION_STATE_COMPLETED = 5;

    /**
     * The session and task completion reasons each restart at 0, so a reason value only means
     * something within the group it came from.
     */
    public static final int SESSION_COMPLETION_REASON_UNKNOWN = 0;
    public static final int SESSION_COMPLETION_REASON_GEOFENCE = 1;
    public static final int SESSION_COMPLETION_REASON_USER_ACTION = 2;

    public static final int TASK_COMPLETE_REASON_UNKNOWN = 0;
    public static final int TASK_COMPLETE_REASON_MANUAL_ARRIVAL = 1;
    public static final int TASK_COMPLETE_REASON_ARRIVAL_DETECTED = 2;
    public static final int TASK_COMPLETE_REASON_CANCELLED = 3;
    public static final int TASK_COMPLETE_REASON_TICKET_EXPIRED = 4;
    public static final int TASK_COMPLETE_REASON_TASK_REMOVED = 5;
    public static final int TASK_COMPLETE_REASON_DEPARTURE_DETECTED = 6;

    public static final int OPERATION_STATE_ACTIVE= 1;
    public static final int OPERATION_STATE_COMPLETING = 2;
    public static final int OPERATION_STATE_COMPLETE = 3;
    public static final int OPERATION_STATE_FAILED_TO_COMPLETE = 4;

    /**
     * Logout reasons run from 0 to 8 with no gaps.
     */
    public static final int LOGOUT_REASON_UNKNOWN = 0;
    public static final int LOGOUT_REASON_USER_ACTION = 1;
    public static final int LOGOUT_REASON_OLD_VERSION = 2;
    public static final int LOGOUT_REASON_INVALID_CREDENTIALS = 3;
    public static final int LOGOUT_REASON_INVALID_TOKEN = 4;
    public static final int LOGOUT_REASON_LOCATION_SERVICES_UNAVAILABLE = 5;
    public static final int LOGOUT_REASON_SERVER_ERROR = 6;
    public static final int LOGOUT_REASON_INVALID_SUBSCRIPTION = 7;
    public static final int LOGOUT_REASON_APP_FLAVOR_MISMATCH = 8;

    public static final int MINIMUM_AUTO_REFRESH_PERIOD = 10000;
    /**
     * Each product is evaluated in int arithmetic: 5*60*1000 = 300,000, 4*60*60*1000 = 14,400,000
     * and 60*60*1000 = 3,600,000, all far below Integer.MAX_VALUE.
     */
    public static final int TICKET_EXTEND_CHECK = 5 * 60 * 1000;  /* 5 minutes */
    public static final int TICKET_EXTEND_LENGTH = 4 * 60 * 60 * 1000;  /* 4 hours */
    public static final int TICKET_EXTEND_CUTOFF = 60 * 60 * 1000;  /* 1 hour */
    public static final long MINIMUM_MANUAL_ETA = 5 * 60 * 1000;    /* 5 minutes */
    /**
     * The right side is an int product that is widened to long on assignment. 48*60*60*1000 =
     * 172,800,000 and 24*60*60*1000 = 86,400,000 both still fit in an int.
     */
    public static final long PICKUP_COMPLETED_KEEP_THRESHOLD_MS = 48 * 60 * 60 * 1000;  /* 48 hours */
    public static final long TASK_COMPLETED_KEEP_THRESHOLD_MS = 48 * 60 * 60 * 1000;  /* 48 hours */
    public static final long TASK_LOOKAHEAD_FOR_AUTO_COMPLETE_MS = 24 * 60 * 60 * 1000;  /* 24 hours */

    public static final int BATCH_MAXIMUM_ENDPOINTS = 16;

    public static final int AUTH_MODE_NONE = 0;
    public static final int AUTH_MODE_CREDENTIALS = 1;
    public static final int AUTH_MODE_TOKEN = 2;

    /**
     * Both values are negative so neither can be mistaken for a real array position, which is 0 or
     * greater.
     */
    public static final int INDEX_AFTER = -1;
    public static final int INDEX_BEFORE = -2;

    // Possible string values for session control mode
    public static String SESSION_CONTROL_MODE_MANUAL() { return CoreFactory.createString("manual"); }
    /**
     * Unlike "manual", the two other control modes carry an "sdk_" prefix in their string values.
     */
    public static String SESSION_CONTROL_MODE_SHUTTLE_SERVICE() { return CoreFactory.createString("sdk_shuttle_service"); }
    public static String SESSION_CONTROL_MODE_FOOD_DELIVERY() { return CoreFactory.createString("sdk_food_delivery"); }

    // Possible string values for travel mode
    public static String TRAVEL_MODE_DRIVING() { return CoreFactory.createString("drive"); }
    public static String TRAVEL_MODE_WALKING() { return CoreFactory.createString("walk"); }
    public static String TRAVEL_MODE_TRANSIT() { return CoreFactory.createString("transit"); }
    public static String TRAVEL_MODE_BICYCLE() { return CoreFactory.createString("cycle"); }

    // Constants related to uploaded confirmation image details
    public static String CONFIRMATION_IMAGE_NONE() { return CoreFactory.createString("none"); }
    public static String CONFIRMATION_IMAGE_SIGNATURE() { return CoreFactory.createString("signature"); }
    public static String CONFIRMATION_IMAGE_PHOTO() { return CoreFactory.createString("photo"); }

    /**
     * The capacity is a count of 200 entries, and the upload delay is 5000 ms, which is 5 seconds.
     */
    public static final int DIAGNOSTICS_COLLECTOR_MAX_CAPACITY = 200;
    public static final int DIAGNOSTICS_COLLECTOR_UPLOAD_DELAY_MS = 5000;
}
