/*
 * Runs as a scheduled job that checks app settings in a fixed order and posts one notification,
 * with a settings shortcut, for the first problem it finds. Nothing is checked until 24 hours
 * after the stored first-run time. A failing check notifies and ends the job without queuing
 * another. The no-manager path and the all-checks-pass path both queue the next run through the
 * shared wrapper. onStartJob returns false on every path, so the job is finished when it returns.
 */
package com.briroto.enroute.hybrid.android;

import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.briroto.android.api.GCoreHealthCheck;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.R;
import com.briroto.android.core.GPrimitive;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GOrganization;

import java.util.concurrent.TimeUnit;

public class HealthCheckJobService extends JobService
{
    @Override
    public boolean onStartJob(final JobParameters jobParams)
    {
        // The first run also records the start time, and this path queues no further check.
        if (isFirstDay()) {
            markFirstRunTime();
            return false;
        }

        final GEnRouteManager manager = ManagerWrapper.instance().manager();
        // Without a manager no checks can run, so the next check is queued and the job ends.
        if (manager == null) {
            ManagerWrapper.instance().scheduleHealthCheck(getApplicationContext());
            return false;
        }

        // A true value from the logged-in check is what triggers the not-logged-in notice.
        if (manager.getEnRouteHealthCheck().checkLoggedInState().getValue().getBool()) {
            createNotification("User is not logged in", openAppIntent());
            return false;
        }

        final GBriroto briroto = manager.getBriroto();
        if (briroto == null) {
            return false;
        }
        final GCoreHealthCheck core = briroto.getCoreHealthCheck();

        GPrimitive check = core.checkNotificationAuth().getValue();
        // Notification permission is reported as a number; 2 and 4 trigger the notice, and any
        // other value passes.
        if (2L == check.getLong() || 4L == check.getLong()) {
            createNotification("Notifications are turned off", notificationSettingsIntent());
            return false;
        }

        if (!core.checkBatteryOptimization().getValue().getBool()) {
            createNotification("Battery optimization has not been turned off", batteryIntent());
            return false;
        }

        final GOrganization orgnization = manager.getOrganization();
        if (orgnization == null) {
            return false;
        }

        final GOrgConfig config = orgnization.getConfig();
        if (config == null) {
            return false;
        }

        // The location check runs only when pickup is disabled for the organization, and it fires
        // when the reported value is 1.
        if (!config.isPickupEnabled() && core.checkLocationAuth().getValue().getLong() == 1L) {
            createNotification("Location permission is turned off", locationAuthIntent());
            return false;
        }

        ManagerWrapper.instance().scheduleHealthCheck(getApplicationContext());
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        // Returning false asks the system not to reschedule a job that was stopped early.
        return false;
    }

    private void createNotification(String message, PendingIntent intent)
    {
        // Registering the channel before each post keeps it present on Android 8 and later;
        // registering an existing id again does not add a duplicate.
        createNotificationChannel();

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_00)
                .setContentTitle("We noticed an issue with your app settings")
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setContentIntent(intent);

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Because the id is fixed, a new notice replaces any earlier one from this service instead
        // of stacking.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void createNotificationChannel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannelCompat.Builder builder = new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW);
            builder.setName("Briroto Settings");
            builder.setDescription("Notifies about issues with app settings");

            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.createNotificationChannel(builder.build());
        }
    }

    private PendingIntent openAppIntent()
    {
        final Intent intent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        // Clear-top together with single-top brings an existing launch activity forward instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every PendingIntent here uses request code 0; they stay distinct because their intents
        // differ in action or data.
        return PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private static final int NOTIFICATION_ID = 2105;
    private static final String CHANNEL_ID   = "platform_health_channel";

    private PendingIntent notificationSettingsIntent()
    {
        final int sdkVersion = Build.VERSION.SDK_INT;
        final Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // Before Android 8 the settings screen reads the package and uid from the "app_package"
        // and "app_uid" extras; from Android 8 on it reads EXTRA_APP_PACKAGE.
        if (sdkVersion < Build.VERSION_CODES.O){
            settingsIntent.putExtra("app_package", getPackageName());
            settingsIntent.putExtra("app_uid", getApplicationInfo().uid);
        }
        if (sdkVersion >= Build.VERSION_CODES.O){
            settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        }
        return PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent batteryIntent()
    {
        final Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        return PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent locationAuthIntent()
    {
        final Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens the details screen for this app, where its permissions can be
        // changed.
        final Uri uri = Uri.fromParts("package", getPackageName(), null);
        settingsIntent.setData(uri);
        return PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    private static final String FIRST_RUN_TIME = "HealthCheck.firstRunTime";

    private boolean isFirstDay()
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        long lastRunTime = preferences.getLong(FIRST_RUN_TIME, 0);
        // A stored 0 means no first run has been recorded, so the call counts as the first day.
        if (0 == lastRunTime) {
            return true;
        }

        long now = System.currentTimeMillis();

        // Example: a first run stored at 1,000,000 ms gives 87,400,000, so the method returns true
        // before that moment and false from it on.
        long twentyFourHoursLater = lastRunTime + TimeUnit.DAYS.toMillis(1);

        if (twentyFourHoursLater <= now) {
            return false;
        }
        else {
            return true;
        }
    }

    private void markFirstRunTime()
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        long lastRunTime = preferences.getLong(FIRST_RUN_TIME, 0);
        // Only the first recorded time is kept, so later calls do not push the window back.
        if (0 != lastRunTime) {
            return;
        }

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(FIRST_RUN_TIME, System.currentTimeMillis());
        editor.apply();
    }
}
