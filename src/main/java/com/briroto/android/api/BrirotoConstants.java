package com.briroto.android.api;

import com.briroto.android.core.CoreFactory;

/**
 * Top level container for the string constants of the SDK. These are methods, not constants, so
 * compare their results by value, never by reference.
 */
public class BrirotoConstants
{
    // Keys of the ticket visibility object. The server takes the same names in set_visibility.
    public static String TICKET_VISIBILITY_KEY_LOCATION() { return CoreFactory.createString("location"); }
    public static String TICKET_VISIBILITY_KEY_CONTEXT() { return CoreFactory.createString("context"); }

    // Values of the visibility location: shown to all viewers, shown to the owner's own account
    // only, or hidden.
    public static String TICKET_VISIBILITY_LOCATION_VISIBLE() { return CoreFactory.createString("all"); }
    public static String TICKET_VISIBILITY_LOCATION_CLOAKED() { return CoreFactory.createString("self"); }
    public static String TICKET_VISIBILITY_LOCATION_HIDDEN() { return CoreFactory.createString("none"); }

    // Stored consent states
    public static String USER_CONSENT_YES() { return CoreFactory.createString("yes"); }
    public static String USER_CONSENT_NO() { return CoreFactory.createString("no"); }
    public static String USER_CONSENT_NONE() { return CoreFactory.createString("none"); }
    public static String USER_CONSENT_EXEMPT() { return CoreFactory.createString("exempt"); }

    // Who gives consent: the user, or a guardian for them
    public static String CONSENT_TYPE_SUBJECT() { return CoreFactory.createString("subject"); }
    public static String CONSENT_TYPE_GUARDIAN() { return CoreFactory.createString("guardian"); }

    // Names of the data rate modules
    public static String MODULE_ETA() { return CoreFactory.createString("eta"); }
    public static String MODULE_PREMIUM() { return CoreFactory.createString("premium"); }
    public static String MODULE_CARDS() { return CoreFactory.createString("cards"); }
    public static String MODULE_VIEWERS() { return CoreFactory.createString("viewers"); }
    public static String MODULE_IDLE() { return CoreFactory.createString("idle"); }

    // Kinds of tag images
    public static String TAG_IMAGE_TYPE_LOGO() { return CoreFactory.createString("logo"); }
    public static String TAG_IMAGE_TYPE_AVATAR() { return CoreFactory.createString("avatar"); }
    public static String TAG_IMAGE_TYPE_AD() { return CoreFactory.createString("ad"); }

    // Rule types of remote triggers, as the server gives them in users/self/triggers
    public static String TRIGGER_REMOTE_GEO_CIRCLE_KEY() { return CoreFactory.createString("geo_circle"); }
    public static String TRIGGER_REMOTE_ETA_KEY() { return CoreFactory.createString("eta"); }
}
