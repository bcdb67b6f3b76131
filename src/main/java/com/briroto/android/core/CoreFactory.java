/*
 * Gives static creators that wrap the library and platform classes behind the core interfaces, so
 * callers get values, locations, regions, storage and drawables without naming the classes behind
 * them. Location profiles are made in two steps: createLocationProfileBuilder seeds a builder with
 * the platform's settings for a profile number, and the setters change its fields.
 * getLocationProfile then copies those fields into an immutable Profile. The builder is mutable,
 * and each profile it yields is a separate object.
 */
package com.briroto.android.core;

import android.content.Context;

import com.briroto.android.hal.ApplicationHolder;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.FileStorageUnit;
import com.briroto.android.lib.Location;
import com.briroto.android.lib.LocationRegion;
import com.briroto.android.lib.Primitive;

/**
 * Creates the basic objects.
 */
public class CoreFactory
{
    //==================================================================
    //  Values
    //==================================================================

    /**
     * An empty primitive of the given type code (1 array, 2 object, 64 null ...).
     */
    public static GPrimitive createPrimitive(int type)
    {
        // Unlike the other overloads, this one is given no value, so the type code alone decides
        // what kind of empty primitive comes back.
        return new Primitive(type);
    }

    public static GPrimitive createPrimitive(long value)
    {
        return new Primitive(value);
    }

    public static GPrimitive createPrimitive(double value)
    {
        return new Primitive(value);
    }

    public static GPrimitive createPrimitive(boolean value)
    {
        return new Primitive(value);
    }

    public static GPrimitive createPrimitive(String value)
    {
        return new Primitive(value);
    }

    public static String createString(String str)
    {
        // Returns the very reference it was given, so no copy is made and a null stays null.
        return str;
    }

    public static StringBuilder createStringBuilder(int capacity)
    {
        return new StringBuilder(capacity);
    }

    public static Long createLong(long value)
    {
        // Long.valueOf may hand back a shared cached instance for small values, so callers must
        // compare results with equals, never with ==.
        return Long.valueOf(value);
    }

    public static <T> GVector<T> createVector()
    {
        return new GVector<T>();
    }

    //==================================================================
    //  Location
    //==================================================================

    /**
     * A location with coordinates only: time 0, the other fields unknown (NaN).
     */
    public static GLocation createLocation(double latitude, double longitude)
    {
        // Code that checks these fields for "unknown" must use Float.isNaN, because NaN == NaN is
        // false.
        return new Location(0L, latitude, longitude, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
    }

    /**
     * A circular region; its accuracy is unknown (NaN).
     */
    public static GRegion createRegion(double latitude, double longitude, double radius, String id)
    {
        // The radius is passed on unchanged as a double; the NaN accuracy has to be tested with
        // Double.isNaN.
        return new LocationRegion(latitude, longitude, radius, Double.NaN, id);
    }

    public static GLocationProvider createLocationProvider(GContextHolder holder)
    {
        // Only the holder's context reaches the platform factory; the holder itself is not kept by
        // this call.
        return HalFactory.createLocationProvider(holder.getContext());
    }

    /**
     * A builder that starts from the platform's settings of the given profile (0 to 3).
     */
    public static GLocationProfileBuilder createLocationProfileBuilder(int profile)
    {
        // If the platform gives no settings for the profile (null), the builder still works and
        // starts from the field defaults rather than failing.
        return new LocationProfileBuilder(profile, HalFactory.createLocationProfile(profile));
    }

    //==================================================================
    //  Platform
    //==================================================================

    /**
     * Storage for one primitive, kept in the file "tag.dat" of the application's files directory.
     */
    public static GStorageUnit createStorage(Object context, String tag)
    {
        Context ctx = ApplicationHolder.resolveContext(context);
        // The storage unit is opened here, before it is returned, with the resolved context
        // wrapped in a new holder and the tag passed through.
        FileStorageUnit storage = new FileStorageUnit();
        storage.open(HalFactory.createContextHolder(ctx), null, null, tag);
        return storage;
    }

    public static GDrawable createDrawable()
    {
        return HalFactory.createDrawable();
    }

    public static String getOsName()
    {
        return Platform.getOsName();
    }

    /**
     * Turns the reporting of uncaught exceptions on or off (see CrashReporter.install).
     */
    public static void enableSignalHandlers(boolean enabled)
    {
        Debug.setSignalHandlersEnabled(enabled);
    }

    //==================================================================
    //  Location profiles
    //==================================================================

    private static class LocationProfileBuilder implements GLocationProfileBuilder
    {
        /**
         * Only six settings come from the platform defaults; activity, auto-pause and
         * significant-change monitoring keep their field initial values of 0, true and false.
         */
        LocationProfileBuilder(int profile, GLocationProfile defaults)
        {
            // The profile number is stored even when defaults is null, so a built Profile always
            // reports the number it was asked for.
            _profile = profile;
            // With null defaults, a profile built without calling any setter has mode, source,
            // priority, distance, accuracy and frequency all 0, with auto-pause still true.
            if (null != defaults)
            {
                _mode = defaults.getMode();
                _source = defaults.getSource();
                _priority = defaults.getPriority();
                _distance = defaults.getDistance();
                _accuracy = defaults.getAccuracy();
                _frequency = defaults.getFrequency();
            }
        }

        @Override
        public void setMode(int mode)
        {
            _mode = mode;
        }

        @Override
        public void setSource(int source)
        {
            _source = source;
        }

        @Override
        public void setPriority(int priority)
        {
            _priority = priority;
        }

        @Override
        public void setDistance(int distance)
        {
            _distance = distance;
        }

        @Override
        public void setAccuracy(int accuracy)
        {
            _accuracy = accuracy;
        }

        @Override
        public void setFrequency(int frequency)
        {
            _frequency = frequency;
        }

        @Override
        public void setActivity(int activity)
        {
            _activity = activity;
        }

        @Override
        public void setAutoPauseEnabled(boolean enabled)
        {
            _autoPause = enabled;
        }

        @Override
        public void setSignificantLocationChangeMonitoringEnabled(boolean enabled)
        {
            _significantChanges = enabled;
        }

        /**
         * A snapshot: later changes to the builder do not reach it.
         */
        @Override
        public GLocationProfile getLocationProfile()
        {
            // Each call makes a new object, so two calls with unchanged settings give profiles
            // that are equal but not the same instance.
            return new Profile(this);
        }

        /**
         * Final with no setter: the profile number is fixed when the builder is created.
         */
        private final int _profile;
        private int _mode;
        private int _source;
        private int _priority;
        /**
         * The setters take int, but these fields are double, so set values widen exactly; only
         * platform defaults can carry fractions.
         */
        private double _distance;
        private double _accuracy;
        /**
         * Widened from the int setter, while platform defaults may give any long.
         */
        private long _frequency;
        // settings without an Android counterpart; they only tell profiles apart
        private int _activity;
        /**
         * True by default, so auto-pause stays on unless setAutoPauseEnabled(false) is called.
         */
        private boolean _autoPause = true;
        private boolean _significantChanges;
    }

    /**
     * Every field is final and copied once from the builder, so a Profile never changes after
     * getLocationProfile returns it.
     */
    private static class Profile implements GLocationProfile
    {
        Profile(LocationProfileBuilder builder)
        {
            _profile = builder._profile;
            _mode = builder._mode;
            _source = builder._source;
            _priority = builder._priority;
            _distance = builder._distance;
            _accuracy = builder._accuracy;
            _frequency = builder._frequency;
            _activity = builder._activity;
            _autoPause = builder._autoPause;
            _significantChanges = builder._significantChanges;
        }

        @Override
        public int getProfile()
        {
            return _profile;
        }

        @Override
        public int getMode()
        {
            return _mode;
        }

        @Override
        public int getSource()
        {
            return _source;
        }

        @Override
        public int getPriority()
        {
            return _priority;
        }

        @Override
        public double getDistance()
        {
            return _distance;
        }

        @Override
        public double getAccuracy()
        {
            return _accuracy;
        }

        @Override
        public long getFrequency()
        {
            return _frequency;
        }

        @Override
        public boolean equals(Object object)
        {
            // The instanceof test is also false for null, and a GLocationProfile of any other
            // class is never equal to a Profile.
            if (!(object instanceof Profile))
            {
                return false;
            }
            Profile other = (Profile)object;
            // Every field takes part, including the three that have no getter, so two profiles
            // that differ only in activity or auto-pause are not equal.
            return _profile == other._profile && _mode == other._mode && _source == other._source
                    && _priority == other._priority && _distance == other._distance
                    && _accuracy == other._accuracy && _frequency == other._frequency
                    && _activity == other._activity && _autoPause == other._autoPause
                    && _significantChanges == other._significantChanges;
        }

        @Override
        public int hashCode()
        {
            // Uses only fields that equals also compares, so equal profiles always hash alike. The
            // sum is a long because _frequency is one; for example, profile 1, mode 2, source 3,
            // priority 4 and frequency 1000 give 31 + 34 + 39 + 4 + 1000 = 1108.
            return (int)(_profile * 31 + _mode * 17 + _source * 13 + _priority + _frequency);
        }

        private final int _profile;
        private final int _mode;
        private final int _source;
        private final int _priority;
        private final double _distance;
        private final double _accuracy;
        private final long _frequency;
        private final int _activity;
        private final boolean _autoPause;
        private final boolean _significantChanges;
    }
}
