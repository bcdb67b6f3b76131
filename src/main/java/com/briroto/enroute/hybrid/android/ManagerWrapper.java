package com.briroto.enroute.hybrid.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.briroto.android.api.R;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteFactory;
import com.briroto.enroute.android.api.GEnRouteManager;

import java.util.List;

public class ManagerWrapper implements GListener {
    // intended to be the only instance of this class
    private static ManagerWrapper _instance;

    // The enroute manager instance.
    private GEnRouteManager _manager;

    // context stash so the manager can be recreated later, e.g. from within
    // the push receiver.
    private Context _context;

    private static String CHANNEL_ID = "briroto_enroute_channel";
    /**
     * Masking with 0x3FFFFFFF keeps the seed at 1,073,741,823 or below, so the increments in
     * showNotification stay positive for about a billion notifications.
     */
    private int _nextNotificationId = (int)(System.currentTimeMillis() / 1000L) & 0x3FFFFFFF;

    private boolean _stopped        = false;

    /**
     * Starts false, so scheduleHealthCheck returns at once until this flag is set.
     */
    private boolean _healthCheckNotifEnabled = false;

    /**
     * Not synchronized. The instance is created on first use from whichever thread calls first.
     */
    public static ManagerWrapper instance() {
        if (_instance == null) {
            _instance = new ManagerWrapper();
        }
        return _instance;
    }

    /**
     * The listener must be added before anything else, or start and stop events would be missed.
     * The context is stored so that manager() can rebuild the manager after a stop.
     */
    public void create(Context context) {
        _context = context;
        _manager = EnRouteFactory.createEnRouteManager(context);
        _manager.addListener(this);
        _manager.setIncludeRootFields(true);

        // XoA notifications are disabled.
        BrirotoService.enableXoaNotifications(false);

        // Creates a notification channel for all our notifications.
        createNotificationChannel();

        scheduleHealthCheck(_context);
    }

    /**
     * After a stop event the manager is rebuilt from the stored context before it is returned. The
     * flag is cleared only after create succeeds.
     */
    public GEnRouteManager manager() {
        if (_stopped) {
            create(_context);
            _stopped = false;
        }
        return _manager;
    }

    public boolean isInitialized() { return (_context != null); }

    public void loginWithCredentials(String email, String password)
    {
        _manager.loginWithCredentials(email, password);
    }

    // Listener for important events that can affect the state of the SDK.
    //
    @Override
    public void eventsOccurred(GSource source, int eventType, int flags, Object o0, Object o1)
    {
        // Several bits can be set at once, so each is checked separately and may trigger more than
        // one handler.
        if (1 == eventType) {
            if ((flags & 0x4) != 0) {
                started();
            }
            if ((flags & 0x8) != 0) {
                stopped();
            }
            if ((flags & 0x20) != 0) {
                showNotification((GPrimitive)o0);
            }
        }
    }

    /**
     * Notifications without a "message" string are dropped.
     */
    public void showNotification(GPrimitive notification) {
        final String message = notification.getString("message");
        if (message == null) {
            return;
        }
        // Each notification gets its own id so several can be shown at once.
        int notifId = _nextNotificationId++;

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_00)
                .setContentTitle("Briroto EnRoute")
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // if the pickup_id is not null, put it on the intent
        // and add a pending intent to open the activity.
        String pickupId = notification.getString("pickup_id");
        if (pickupId != null) {
            final Intent contentIntent = createNotificationHandlerIntent(_context);

            // "PICKUP_ID" is the name of the extra carrying the pickup id to
            // the activity this intent targets.
            contentIntent.putExtra("PICKUP_ID", pickupId);

            // The notification id is the request code, so each pickup notification keeps its own
            // intent and extras (intents differing only in extras would share one PendingIntent).
            PendingIntent pending = PendingIntent.getActivity(_context,
                                                              notifId,
                                                              contentIntent,
                                                              PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pending);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(_context);
        notificationManager.notify(notifId, builder.build());
    }

    public void started() {
    }

    public void stopped() {
        _stopped = true;
    }

    public void loggedOut(int reason) {
    }

    public void logout() {
        logout(1);
    }

    public void logout(int accessState) {
        _manager.logout(accessState);
    }

    /**
     * JobScheduler replaces a pending job that has the same id (0), so repeated calls keep a
     * single health-check job queued. It runs between 1 and 3 seconds later.
     */
    protected void scheduleHealthCheck(Context context) {
        if (!_healthCheckNotifEnabled) {
            return;
        }
        ComponentName servComp = new ComponentName(context, HealthCheckJobService.class);

        JobInfo.Builder builder = new JobInfo.Builder(0,servComp);

        builder.setMinimumLatency(1 * 1000); // wait at least
        builder.setOverrideDeadline(3 * 1000); // maximum delay

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    private void createNotificationChannel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                                                                  "Briroto EnRoute",
                                                                  NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Briroto EnRoute status notifications");
            NotificationManager notificationManager = _context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    // Targets the activity handling the notification action if there is one,
    // else the app's launch activity.
    private static Intent createNotificationHandlerIntent(Context context) {
        final ResolveInfo info = getActivityForAction(context, "com.briroto.android.NOTIFICATION");
        if (info != null) {
            final ActivityInfo ai = info.activityInfo;
            final String packageName = ai.applicationInfo.packageName;
            final String activityName = ai.name;
            final Intent intent = new Intent();
            intent.setClassName(packageName, activityName);
            return intent;
        }
        else {
            return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
    }

    /**
     * Limited to this app's own package, so activities in other apps are never matched.
     */
    private static List<ResolveInfo> getActivities(Context context, String action) {
        final Intent intent = new Intent(action, null);
        intent.setPackage(context.getPackageName());
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    private static ResolveInfo getActivityForAction(Context context, String action) {
        final List<ResolveInfo> activities = getActivities(context, action);
        // If several activities handle the action, the first one returned is used.
        return (0 != activities.size()) ? activities.get(0) : null;
    }
}
