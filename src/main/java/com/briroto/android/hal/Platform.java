/*
 * Answers device, OS, locale, app and permission questions for the rest of the SDK through static
 * methods, with no instance state beyond one shared random generator. The location permission and
 * push availability checks go through ApplicationHolder, and push availability first asks
 * getPushType which push service applies. sha1 and Helpers.filenameEncode both hash through
 * sha1Bytes and then encode the digest differently.
 */
package com.briroto.android.hal;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.utils.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Device, OS and application facts.
 */
public class Platform
{
    /**
     * One generator, seeded once when the class loads, serves both getRandom4Hex and random.
     */
    private static final Random _random = new Random();

    public static String getOsName()
    {
        return "android";
    }

    public static String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceBrand()
    {
        return Build.BRAND;
    }

    public static String getDeviceModel()
    {
        return Build.MODEL;
    }

    /**
     * Manufacturer and model, e.g. "Google Pixel 7".
     */
    public static String getDeviceName()
    {
        String manufacturer = Helpers.safeStr(Build.MANUFACTURER);
        String model = Helpers.safeStr(Build.MODEL);
        // A case-insensitive prefix test avoids repeating the brand: "Google" with "Pixel 7" gives
        // "Google Pixel 7", while "Samsung" with "samsung SM-X" gives just the model; an empty
        // manufacturer is a prefix of everything, so only the model is returned.
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US)))
        {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public static String getRegion()
    {
        return Locale.getDefault().getCountry();
    }

    public static String getAppName(Context context)
    {
        if (null == context)
        {
            return "";
        }
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        // An app without a label falls back to its package name.
        return (null == label) ? context.getPackageName() : label.toString();
    }

    public static String getAppVersion(Context context)
    {
        if (null == context)
        {
            return "";
        }
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Helpers.safeStr(info.versionName);
        }
        catch (Exception e)
        {
            // Any lookup failure, such as an unknown package, gives an empty version.
            return "";
        }
    }

    /**
     * 0 unknown, 1 denied, 2 while in use, 3 always.
     */
    public static int getLocationPermission(Context context)
    {
        if (null == context)
        {
            return 0;
        }
        // Either fine or coarse access counts as foreground permission.
        boolean foreground = ApplicationHolder.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || ApplicationHolder.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!foreground)
        {
            return 1;
        }
        // Before Android 10 a granted location permission also covers the background.
        if (Build.VERSION.SDK_INT < 29
                || ApplicationHolder.hasPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION"))
        {
            return 3;
        }
        return 2;
    }

    /**
     * "kindleadm" on Amazon devices, "google" (Firebase) elsewhere.
     */
    public static String getPushType()
    {
        if ("Amazon".equalsIgnoreCase(Build.MANUFACTURER))
        {
            return "kindleadm";
        }
        return "google";
    }

    /**
     * 1 unknown, 2 unavailable, 3 available.
     */
    public static int getPushAvailability()
    {
        Context context = ApplicationHolder.getAppContext();
        if (null == context)
        {
            return 1;
        }
        // Non-Google push types, here only the Amazon one, count as available without any check.
        if (!"google".equals(getPushType()))
        {
            return 3;
        }
        try
        {
            // Any throwable from the check counts as unavailable rather than unknown.
            return GooglePlayServicesUtil.isSupported(context) ? 3 : 2;
        }
        catch (Throwable t)
        {
            return 2;
        }
    }

    /**
     * A new random unique id.
     */
    public static String generateDeviceId()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Four random hex digits.
     */
    public static String getRandom4Hex()
    {
        // nextInt(0x10000) gives 0 to 65535, padded to four lowercase digits: 255 becomes "00ff".
        return String.format("%04x", _random.nextInt(0x10000));
    }

    public static double random()
    {
        return _random.nextDouble();
    }

    public static long maxLong()
    {
        return Long.MAX_VALUE;
    }

    /**
     * Offset of the local time zone from GMT now, in seconds.
     */
    public static long secondsFromGMT()
    {
        // The offset includes daylight saving at this instant; integer division turns milliseconds
        // into seconds, so one hour east gives 3600.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    /**
     * UTC time as "yyyyMMdd'T'HHmmss".
     */
    public static String timeToString(long time)
    {
        // A new formatter each call keeps callers on different threads from sharing
        // SimpleDateFormat's internal state; time 0 gives "19700101T000000".
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /**
     * Base64 of the SHA-1 digest of the UTF-8 text.
     */
    public static String sha1(String text)
    {
        return Base64.encodeBytes(sha1Bytes(text));
    }

    static byte[] sha1Bytes(String text)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // The text is hashed as UTF-8 bytes, and null text hashes as an empty array.
            return digest.digest(Helpers.toByteArray(text));
        }
        catch (NoSuchAlgorithmException e)
        {
            // Rethrown unchecked so callers need no catch; every Java platform is required to
            // provide SHA-1.
            throw new IllegalStateException(e);
        }
    }
}
