/*
 * Runs the settings health-check job by hand and reads the single notification it posts. The job
 * waits a day after its first run, then names the first failing setting in this order: login,
 * notifications, battery optimization, location permission. The first-run time kept in the default
 * shared preferences is the only state between runs, and the test moves it back a day instead of
 * waiting. Each step then fixes the setting just reported, so the next run names the following
 * one.
 */
package com.briroto.enroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.briroto.harness.EnRouteJobTest;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings health check the system runs as a job, and the boot receiver that would schedule it.
 */
public class HealthCheckJobsTest extends EnRouteJobTest
{
    /**
     * Harness command that runs the health-check job service; each call is one run of the check.
     */
    private static final String JOB = "job com.briroto.enroute.hybrid.android.HealthCheckJobService";

    private final Application _app = RuntimeEnvironment.getApplication();

    /**
     * Finds the health notice among the active notifications by the fixed id it is posted under;
     * null when none is showing, which is how the first-day runs are checked.
     */
    private Notification healthNotification()
    {
        NotificationManager manager = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : manager.getActiveNotifications())
        {
            if (2105 == n.getId())
                return n.getNotification();
        }
        return null;
    }

    /**
     * Body text of the health notice, or null when there is none, so the asserts can compare the
     * named setting directly.
     */
    private String healthText()
    {
        Notification n = healthNotification();
        return (null == n) ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void healthCheckNamesTheFirstSettingToFix() throws Exception
    {
        // the host app has a launcher activity, which the "not logged in" notification opens
        ComponentName launcher = new ComponentName(_app, host.activity.getClass());
        // The "not logged in" notice opens the launcher component, so a launcher activity has to
        // be registered for the content-intent check further down to have a component to match.
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(_app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(_app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        // the first run only notes the day; nothing is checked during the first day
        call(JOB);
        assertNull(healthNotification());
        // The default of 0 means the key is missing, so a positive value shows that the first run
        // stored its time.
        long firstRun = PreferenceManager.getDefaultSharedPreferences(_app).getLong("HealthCheck.firstRunTime", 0);
        assertTrue(firstRun > 0);
        call(JOB);
        assertNull(healthNotification());

        // a day later
        PreferenceManager.getDefaultSharedPreferences(_app).edit().putLong("HealthCheck.firstRunTime", firstRun - 86400000L).commit();
        // The first-run time was moved back by 86400000 ms (24 h), so this run is past the waiting
        // day and posts the first failure.
        call(JOB);
        Notification notification = healthNotification();
        assertEquals("platform_health_channel", notification.getChannelId());
        assertEquals("We noticed an issue with your app settings", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("User is not logged in", healthText());
        assertEquals(launcher, shadowOf(notification.contentIntent).getSavedIntent().getComponent());

        String events = login("alice", "alice-pass");
        // Waits for the login event, so the next run no longer finds the agent logged out.
        awaitFrom(0, events, 20, q("{'events':16,"));
        NotificationManager manager = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        call(JOB);
        assertEquals("Notifications are turned off", healthText());

        shadowOf(manager).setNotificationsEnabled(true);
        call(JOB);
        assertEquals("Battery optimization has not been turned off", healthText());

        // Exempting the package from battery optimization clears that check, which leaves location
        // permission as the only failure.
        shadowOf((PowerManager) _app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(_app.getPackageName(), true);
        call(JOB);
        assertEquals("Location permission is turned off", healthText());
        // Unlike the login notice, the location notice opens the app's details screen in system
        // settings.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(healthNotification().contentIntent).getSavedIntent().getAction());

        // all well: the last notice stays (same id), and the next run would be scheduled, but scheduling is off,
        // as it is after a reboot
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // When every check passes, nothing new is posted, so the previous notice stays under the
        // same id.
        call(JOB);
        assertEquals("Location permission is turned off", healthText());
        call("broadcast android.intent.action.BOOT_COMPLETED");
        assertEquals(0, ((JobScheduler) _app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
    }
}
