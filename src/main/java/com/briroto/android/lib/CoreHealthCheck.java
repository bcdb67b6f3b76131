/*
 * Each check reads one Android permission, system service or global setting, wraps the resulting
 * number or flag in a Primitive and returns it as a HealthReport under a fixed name. The context
 * is taken from the holder on every call, and nothing is cached between checks. Where an API is
 * missing on older Android versions, the check falls back to a fixed value.
 */
package com.briroto.android.lib;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.briroto.android.api.GCoreHealthCheck;
import com.briroto.android.api.GHealthReport;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

/**
 * Answers the device checks from Android's own settings. Each answer is read when asked, so it is
 * always current.
 */
class CoreHealthCheck implements GCoreHealthCheck
{
    public CoreHealthCheck(GContextHolder contextHolder)
    {
        _contextHolder = contextHolder;
    }

    /**
     * 0 unknown, 1 denied, 2 while in use, 3 always.
     */
    @Override
    public GHealthReport checkLocationAuth()
    {
        // Whatever Platform.getLocationPermission returns is reported without mapping.
        long value = Platform.getLocationPermission(getContext());
        return report(Helpers.staticString("location_auth"), new Primitive(value));
    }

    /**
     * 0 precise, 1 approximate only (from Android 12).
     */
    @Override
    public GHealthReport checkLocationAccuracyAuth()
    {
        long value = 0;
        // Before Android 12 (S) the value stays 0 whatever permission is held; from then on,
        // missing fine-location permission reports 1.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) &&
            (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
        {
            value = 1;
        }
        return report(Helpers.staticString("location_accuracy_auth"), new Primitive(value));
    }

    /**
     * 3 allowed, 2 turned off for the application, 4 allowed but the channel of the sharing
     * notification is blocked.
     */
    @Override
    public GHealthReport checkNotificationAuth()
    {
        Context context = getContext();
        long value = 3;
        // Notifications turned off for the whole application take precedence, so the channel is
        // not checked then.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled())
        {
            value = 2;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager.getNotificationChannel(Helpers.staticString("briroto_channel"));
            // A channel that does not exist yet counts as allowed, so the value stays 3.
            if ((null != channel) && (NotificationManager.IMPORTANCE_NONE == channel.getImportance()))
            {
                value = 4;
            }
        }
        return report(Helpers.staticString("notification_auth"), new Primitive(value));
    }

    /**
     * True when the application is exempt from battery optimizations.
     */
    @Override
    public GHealthReport checkBatteryOptimization()
    {
        Context context = getContext();
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager reports false, the same as not being exempt.
        boolean ignored = (null != powerManager) && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        return report(Helpers.staticString("battery_optimization"), new Primitive(ignored));
    }

    /**
     * 0 unknown, 1 no mobile network on the device, 2 mobile data turned off, 3 mobile data on.
     */
    @Override
    public GHealthReport checkMobileDataAvailability()
    {
        long value = 0;
        TelephonyManager telephony = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Without a ready SIM the device is reported as having no mobile network (1), whatever its
        // hardware.
        if ((null == telephony) || (TelephonyManager.SIM_STATE_READY != telephony.getSimState()))
        {
            value = 1;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            try
            {
                // isDataEnabled can throw SecurityException when the application lacks the
                // phone-state permission it needs; that case reports 0, unknown. Before Android 8
                // a ready SIM also leaves 0.
                value = telephony.isDataEnabled() ? 3 : 2;
            }
            catch (SecurityException e)
            {
                value = 0;
            }
        }
        return report(Helpers.staticString("mobile_data"), new Primitive(value));
    }

    /**
     * Android's own answer: 1 background data allowed, 2 restricted but this application is
     * exempt, 3 restricted. 0 before Android 7.
     */
    @Override
    public GHealthReport checkRestrictBackgroundStatus()
    {
        long value = 0;
        ConnectivityManager connectivity = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if ((null != connectivity) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N))
        {
            // The platform's constant is passed through unchanged; before Android 7 (N), or
            // without a ConnectivityManager, the value stays 0.
            value = connectivity.getRestrictBackgroundStatus();
        }
        return report(Helpers.staticString("restrict_background"), new Primitive(value));
    }

    @Override
    public GHealthReport checkIsWifiScanningEnabled()
    {
        boolean enabled = isGlobalSettingOn(Helpers.staticString("wifi_scan_always_enabled"));
        return report(Helpers.staticString("wifi_scanning"), new Primitive(enabled));
    }

    @Override
    public GHealthReport checkIsBluetoothScanningEnabled()
    {
        boolean enabled = isGlobalSettingOn(Helpers.staticString("ble_scan_always_enabled"));
        return report(Helpers.staticString("bluetooth_scanning"), new Primitive(enabled));
    }

    private Context getContext()
    {
        return _contextHolder.getContext();
    }

    private boolean isGlobalSettingOn(String name)
    {
        ContentResolver resolver = getContext().getContentResolver();
        // A missing setting reads as 0 and therefore as off; only exactly 1 counts as on.
        return (1 == Settings.Global.getInt(resolver, name, 0));
    }

    private static GHealthReport report(String name, Primitive value)
    {
        return new HealthReport(name, value);
    }

    private GContextHolder _contextHolder;
}
