/*
 * Keeps the app's status-bar notifications in step with events from a GBriroto instance while a
 * service runs. serviceStarted stores the service and instance, creates the notification channels
 * and registers this object as a listener on the instance, its tickets and its managers;
 * eventsOccurred then routes each event code and mask to a handler that shows, refreshes or
 * removes a notification. Each notification is an inner class over BaseNotification, which takes a
 * unique id from a shared counter and owns a NotificationCompat builder; the ongoing sharing
 * notification also drives the service's foreground state and a per-second countdown.
 * serviceStopped unregisters everything and cancels what remains, so serviceStarted must run
 * before other calls because most paths read service and briroto.
 */
package com.briroto.android.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GChatMessage;
import com.briroto.android.api.GChatRoom;
import com.briroto.android.api.GConfig;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.api.R;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GResourceGateway;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.hal.Reflection;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GHistoryManagerPrivate;
import com.briroto.android.lib.GLocationManagerPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.GUserMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * One listener object that maps engine events onto notifications. The ongoing, ticket-received,
 * request and group-invite notifications are each tracked by a single field, while chat
 * notifications are kept one per room and user-message ones one per notification id.
 */
public class NotificationProvider implements GNotificationProvider, GEventListener {

    /**
     * Request codes passed to the PendingIntent factories; they keep PendingIntents of different
     * notification kinds from matching one another, since Android treats equal intents with equal
     * request codes as one PendingIntent.
     */
    static final int REQUEST_CODE_STATUS = 0;
    static final int REQUEST_CODE_TICKET = 1;
    static final int REQUEST_CODE_GROUP_INVITE = 2;
    static final int REQUEST_CODE_REQUEST = 3;
    static final int REQUEST_CODE_ARRIVED = 4;
    static final int REQUEST_CODE_USER_MESSAGE = 6;
    static final int REQUEST_CODE_CHAT = 7;

    /**
     * Channel ids for Android O and later; every BaseNotification uses the default one unless
     * getChannelId is overridden, and ensureChannel recreates all three if the one it needs is
     * missing.
     */
    private static String defaultChannelId = "briroto_channel";
    private static String messageChannelId = "briroto_message_channel";
    private static String userMessageChannelId = "briroto_user_msg_channel";

    private GResourceGateway resourceGateway;
    private GBriroto briroto;
    private TicketReceivedNotification ticketNotification;
    private GroupInviteNotification groupInviteNotification;
    private RequestNotification requestNotification;
    private OngoingNotification ongoingNotification;
    /**
     * Open chat notifications keyed by room id; ChatNotification.remove deletes its own entry, so
     * callers iterate over a copy.
     */
    private Map<String, ChatNotification> chatNotifications;
    /**
     * User-message notifications keyed by their notification id, which is the value
     * removeNotification receives from the event payload.
     */
    private Map<Integer, UserMessageNotification> userMessageNotifications;
    /**
     * Filled lazily by getNotificationManager and kept after serviceStopped clears service.
     */
    private NotificationManager notificationManager = null;

    private Service service;
    /**
     * Source of BaseNotification ids; each new notification takes the current value and increments
     * it, so ids handed out by one provider are distinct and increasing.
     */
    private int notificationIdCounter;

    /**
     * Only prepares the empty maps and the id seed; service, briroto and resourceGateway stay null
     * until serviceStarted. -1 >>> 2 is 0x3FFFFFFF, so the seed keeps the low 30 bits of the
     * seconds value, leaving about 2^30 ids before the counter could turn negative.
     */
    public NotificationProvider() {
        ongoingNotification = null;
        chatNotifications = new HashMap<String, ChatNotification>();
        userMessageNotifications = new HashMap<Integer, UserMessageNotification>();
        // Seed notification ids from the current time in seconds, masked to a positive value.
        notificationIdCounter = (int)(System.currentTimeMillis() / 1000) & (-1 >>> 2);
    }

    /**
     * Resolves the system NotificationManager from service on first use and reuses it afterwards;
     * service must already be set by serviceStarted, or the first call throws a
     * NullPointerException.
     */
    public NotificationManager getNotificationManager() {
        if(notificationManager == null) {
            notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    //	BRIROTO NOTIFICATIONS
    private void createNotificationChannels() {
        // Channels exist only from Android O; on older versions nothing is created here and the
        // builders' channel ids have no effect.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getNotificationManager();

            String name = service.getString(R.string.remaining_title_briroto);

            // The default channel backs the ongoing status, ticket, request, alert and arrival
            // notifications; it has default importance and shows no launcher badge.
            NotificationChannel notificationChannel = new NotificationChannel(defaultChannelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setDescription("Briroto notification");
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            // Vibration pattern values alternate off and on durations in milliseconds, starting
            // with no delay: four 50 ms pulses separated by 30, 70 and 30 ms gaps, 330 ms in all.
            notificationChannel.setVibrationPattern(new long[]{0, 50, 30, 50, 70, 50, 30, 50});
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);

            // Chat notifications use this high-importance channel, which allows sound and heads-up
            // display.
            NotificationChannel messageChannel = new NotificationChannel(messageChannelId, "Briroto message", NotificationManager.IMPORTANCE_HIGH);
            messageChannel.enableLights(true);
            messageChannel.setDescription("Briroto message notification");
            messageChannel.setLightColor(Color.BLUE);
            messageChannel.enableVibration(true);
            messageChannel.setVibrationPattern(new long[]{0, 50, 30, 50, 70, 50, 30, 50});
            notificationManager.createNotificationChannel(messageChannel);

            // User-message notifications get their own high-importance channel, so they can be
            // silenced apart from chat.
            NotificationChannel userMessageChannel = new NotificationChannel(userMessageChannelId, "Briroto user messages", NotificationManager.IMPORTANCE_HIGH);
            userMessageChannel.enableLights(true);
            userMessageChannel.setDescription("Briroto user message notification");
            userMessageChannel.setLightColor(Color.BLUE);
            userMessageChannel.enableVibration(true);
            userMessageChannel.setVibrationPattern(new long[]{0, 50, 30, 50, 70, 50, 30, 50});
            notificationManager.createNotificationChannel(userMessageChannel);
        }
    }

    /*
	 * Object containing all the progress/ongoing notification data
	 */
    private class OngoingNotification extends BaseNotification {

        /**
         * Timer that rewrites the title every second until the chosen ETA or remaining time runs
         * out; it is replaced on each startEtaCountdown.
         */
        private CountDownTimer countDownTimer;
        private String ticker;
        /**
         * True until the ticker has been attached once since the notification was last hidden, so
         * ticker text goes out only with the first post of each showing.
         */
        private boolean tickerPending = true;
        /**
         * Records whether startForeground has run for this showing; refreshNotification sets and
         * clears it, and the warning methods use it to decide whether a normal refresh must happen
         * first.
         */
        private boolean foregroundStarted = false;

        /**
         * Sets the fixed parts of the ongoing status notification: no timestamp, not dismissible,
         * alerting only once, opening the launch activity; icon, title and text come later from
         * updateSharingStatus.
         */
        public OngoingNotification() {
            try {
                builder.setTicker(null)
                        .setSmallIcon(resourceGateway.getDrawable(0))
                        .setWhen(0)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setNumber(0)
                        .setContentIntent(createLaunchActivityPendingIntent(service, REQUEST_CODE_STATUS));
                builder.setCategory(CATEGORY_STATUS);
            } catch (Exception e) {
                // A failure while building is logged without rethrowing, so the object is still
                // created.
                Debug.ex(e, false);
            }
        }

        private void cancelCountDown() {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }

        /**
         * Returns the ticker and marks it consumed; refreshNotification relies on this to attach
         * it once per showing.
         */
        private String takeTicker() {
            tickerPending = false;
            return ticker;
        }

        /**
         * Checks the status of the battery level.
         *
         * @return true if battery level is ok
         */
        private boolean isBatteryOk() {
            // A null battery manager counts as ok, so no battery warning is shown without one.
            final GBatteryManager batteryManager = briroto.getBatteryManager();

            return (batteryManager == null || batteryManager.isBatteryOk());
        }

        private boolean isNetworkOk() {
            final GNetworkManager networkManager = briroto.getNetworkManager();

            // A null network manager counts as no error, so no network warning is shown without
            // one.
            return !(networkManager == null || networkManager.isNetworkError());
        }

        /**
         * Central redraw: updateSharingStatus fills the builder and decides whether the
         * notification is shown at all. Both outcomes start by clearing the timestamp and ticker
         * set by earlier posts.
         */
        private void refreshNotification() {
            builder.setWhen(0).setTicker(null);
            // When nothing is shared, the countdown is stopped, the notification cancelled and the
            // service taken out of the foreground; tickerPending is set again so the next showing
            // carries its ticker.
            if (!updateSharingStatus()) {
                cancelCountDown();
                getNotificationManager().cancel(notificationId);
                foregroundStarted = false;
                Reflection._Service.stopForeground(service, true);
                tickerPending = true;
                builder.setTicker(null);
            } else {
                try {
                    // The ticker is attached only on the first post after being hidden; later
                    // posts pass null.
                    builder.setTicker(tickerPending ? takeTicker() : null);
                    getNotificationManager().notify(notificationId, builder.build());
                    // startForeground runs once per showing, with the same id as the posted
                    // notification, so notify calls keep updating the foreground notification.
                    if (!foregroundStarted) {
                        foregroundStarted = true;
                        Reflection._Service.startForeground(service, notificationId, builder.build());
                    }
                    // After the normal content is posted, a low battery replaces it with a
                    // warning; the network warning is shown only when the battery is ok.
                    if (!isBatteryOk()) {
                        updateBatteryWarning();
                    } else if (!isNetworkOk()) {
                        updateNetworkWarning();
                    }
                } catch (Exception e) {
                    Debug.ex(e, false);
                }
            }
        }

        /**
         * Shows the battery warning, or redraws normally when the battery is ok or foreground has
         * not started. The two methods recurse at most once: refreshNotification calls back only
         * when the battery is not ok and foregroundStarted is already true, which reaches the else
         * branch.
         */
        public void updateBatteryWarning() {
            if (isBatteryOk() || !foregroundStarted) {
                refreshNotification();
            } else {
                // Swaps the small icon to drawable 13 and replaces the text; the next
                // refreshNotification restores both, because every visible branch of
                // updateSharingStatus sets icon and text again.
                builder.setSmallIcon(resourceGateway.getDrawable(13));
                setText(service.getString(R.string.low_battey_warning));

                getNotificationManager().notify(notificationId, builder.build());
            }
        }

        /**
         * Same pattern as updateBatteryWarning for network errors; refreshNotification reaches it
         * only when the battery is ok.
         */
        public void updateNetworkWarning() {
            if (isNetworkOk() || !foregroundStarted) {
                refreshNotification();
            } else {
                builder.setSmallIcon(resourceGateway.getDrawable(13));

                setText(service.getString(R.string.no_network_connection));
                getNotificationManager().notify(notificationId, builder.build());
            }
        }

        /**
         * Fills the builder from the current tickets and returns whether the ongoing notification
         * should be visible. It counts sharing tickets, sums viewing and viewer counts over their
         * invites, and keeps the largest remaining time and largest ETA. For example, tickets with
         * 5 and 20 minutes left and ETAs of 0 and 12 minutes give timeRemaining 20 minutes and
         * etaRemaining 12 minutes, so the countdown shows the ETA.
         */
        private boolean updateSharingStatus() {
            long timeRemaining = 0;
            long etaRemaining = 0;
            boolean sharing = false;
            int ticketsSharing = 0;
            int viewingMe = 0;
            int viewers = 0;
            final GBriroto briroto = NotificationProvider.this.briroto;
            if (!(briroto == null)) {
                // While the engine is active the notification is hidden unless the service allows
                // ongoing notifications in the foreground; that case returns false without
                // touching the builder.
                if (!briroto.isActive() || BrirotoService.areOngoingNotificationsEnabledInForeground()) {
                    final long now = briroto.getTime();
                    final GHistoryManagerPrivate historyManagerPrivate = (GHistoryManagerPrivate) briroto.getHistoryManager();
                    if (historyManagerPrivate != null) {
                        for (GTicket ticket : Helpers.emptyIfNull(briroto.getHistoryManager().getTickets())) {
                            // The scan stops at the first sibling ticket or ticket not active at
                            // now, so only the leading run of the history list is counted and
                            // later entries are not reached.
                            if (ticket.isSibling() || !historyManagerPrivate.isActive(ticket, now)) {
                                break;
                            }
                            // Invisible tickets are skipped but do not end the scan.
                            if (!ticket.isVisible()) {
                                continue;
                            }
                            // Remaining time is clamped to zero for tickets whose expiry has
                            // passed.
                            long remaining = (ticket.getExpireTime() > now)
                                    ? (ticket.getExpireTime() - now)
                                    : 0;
                            // Only tickets with time left count as sharing and add their invites'
                            // viewing and viewer totals.
                            if (remaining > 0) {
                                ticketsSharing++;
                                int viewingForTicket = 0;
                                int viewersForTicket = 0;
                                for (GInvite ticketinvite : Helpers.emptyIfNull(ticket.getInvites())) {
                                    viewingForTicket += ticketinvite.getViewing();
                                    viewersForTicket += ticketinvite.getViewers();
                                }
                                viewingMe += viewingForTicket;
                                viewers += viewersForTicket;
                            }
                            if (remaining > timeRemaining) {
                                timeRemaining = remaining;
                            }
                            // The ETA is taken from every visible ticket in the run, even one with
                            // no time left.
                            long eta = ticket.getEta();
                            if (eta > etaRemaining) {
                                etaRemaining = eta;
                            }
                        }
                    }
                } else {
                    return false;
                }
            }
            if (ticketsSharing >= 1) {
                // A non-empty configured message replaces counts and remaining-time details: the
                // icon shows no count, the ticker is empty, and the title is either the ETA
                // countdown or the app name.
                String message = briroto.getConfig().getActiveSharingNotificationMessage();
                if (!Helpers.isEmpty(message)) {
                    builder.setSmallIcon(getCountIcon(0));
                    ticker = "";

                    if (etaRemaining > 0) {
                        startEtaCountdown(etaRemaining, true);
                    } else {
                        setTitle(Platform.getAppName(service));
                    }
                    setText(message);
                } else {
                    // Without that message the icon reflects how many are viewing, capped by
                    // getCountIcon, the ticker states the longest remaining time, and the
                    // countdown follows the ETA if there is one, else the remaining time.
                    builder.setSmallIcon(getCountIcon(viewingMe));
                    ticker = service.getString(R.string.remaining_title, Helpers.formatDuration(service, timeRemaining, true));
                    if (etaRemaining > 0) {
                        startEtaCountdown(etaRemaining, true);
                    } else {
                        startEtaCountdown(timeRemaining, false);
                    }
                    showRemainingDetails(viewingMe, viewers);
                }
                sharing = true;
            } else {
                // With no sharing ticket, the notification still shows when the location manager
                // says it should run for the current profile's mode, with the configured message
                // as text.
                final GLocationProfile currentProfile = briroto.getLocationManager().getCurrentProfile();
                if (currentProfile != null && ((GLocationManagerPrivate) briroto.getLocationManager()).shouldStartLocationManager(currentProfile.getMode(), false)) {
                    builder.setSmallIcon(getCountIcon(0));
                    ticker = "";
                    setTitle(Platform.getAppName(service));
                    setText(briroto.getConfig().getActiveSharingNotificationMessage());
                    sharing = true;
                }
            }
            return sharing;
        }

        /**
         * Restarts the one-second countdown over timeRemaining milliseconds; showEta chooses
         * between the ETA title with the app name and the plain remaining-time title.
         */
        private void startEtaCountdown(long timeRemaining, final boolean showEta) {
            // Cancelling first leaves only one timer writing titles.
            cancelCountDown();
            countDownTimer = new CountDownTimer(timeRemaining, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Each tick formats the title from millisUntilFinished and reposts the builder
                    // under the same id, so the notification updates in place.
                    final String title = showEta
                            ? String.format(service.getString(R.string.eta_title), Platform.getAppName(service), Helpers.formatDuration(service, millisUntilFinished, true))
                            : String.format(service.getString(R.string.remaining_title), Helpers.formatDuration(service, millisUntilFinished, true));
                    setTitle(title);
                    NotificationProvider.this.getNotificationManager().notify(notificationId, builder.build());
                }

                // When the time runs out the whole status is recomputed, which may hide the
                // notification or start a new countdown from the remaining tickets.
                @Override
                public void onFinish() {
                    // Ensure the ongoing notification object still exists first.
                    if (ongoingNotification != null) {
                        ongoingNotification.refreshNotification();
                    }
                }
            };
            countDownTimer.start();
        }

        /**
         * Sets the text to the formatted viewing and viewer totals and posts the builder right
         * away.
         */
        private void showRemainingDetails(int viewingMe, int viewers) {
            String details = String.format(service.getString(R.string.remaining_details), viewingMe, viewers);
            setText(details);
            NotificationProvider.this.getNotificationManager().notify(notificationId, builder.build());
        }
    }

    /**
     * Creates the ongoing notification on first need and recomputes it; after removeNotification
     * clears the field, the next call builds a new one with a fresh id.
     */
    private void showOngoingNotification() {
        if (ongoingNotification == null) {
            ongoingNotification = new OngoingNotification();
        }
        ongoingNotification.refreshNotification();
    }

    /**
     * Warnings apply only to an existing ongoing notification; with none, battery and network
     * events are ignored.
     */
    private void refreshBatteryWarning() {
        if (ongoingNotification != null) {
            ongoingNotification.updateBatteryWarning();
        }
    }

    private void refreshNetworkWarning() {
        if (ongoingNotification != null) {
            ongoingNotification.updateNetworkWarning();
        }
    }

    /**
     * Posts an arrival notification only when every gate passes: briroto set, a config present,
     * BrirotoService.areXoaNotificationsEnabled() true, and the config's expire-on-arrival value
     * exactly 1. The new object is not stored anywhere in this class.
     */
    public void addTicketArrivedEvent(GTicket ticket) {
        if (briroto != null) {
            GConfig config = briroto.getConfig();

            if (config == null) {
                return;
            }

            if (!BrirotoService.areXoaNotificationsEnabled()) {
                return;
            }

            if (1 != config.getExpireOnArrival()) {
                return;
            }

            final long when = System.currentTimeMillis();
            new ArrivedNotification(ticket, when);
        }
    }

    /*
     * Response handler.
     *
     * @see com.briroto.android.api.GEventListener#eventsOccurred(com.briroto.android.api.GBriroto, int, int, java.lang.Object)
     */
    @Override
    public void eventsOccurred(GBriroto object, int code, int mask, Object obj) {
        // Dispatches on the event code and, within each code, on the first set mask bit in order,
        // so when several bits are set only the earliest branch runs. The obj payload's type
        // depends on the branch: a ticket, a room id string, a user message, a user ticket or a
        // Long.
        if (1 == code) {
            if ((mask & 0x80000) != 0) {
                addTicketArrivedEvent((GTicket) obj);
            } else if ((mask & 0x8000) != 0) {
                GTicket ticket = (GTicket) obj;
                // The ticket gets this provider as listener so its own events reach this method;
                // the ongoing notification is shown only once history is synced and the ticket is
                // active.
                ticket.addListener(this);
                GHistoryManager historyManager = object.getHistoryManager();
                if (historyManager.isSynced() && ticket.isActive()) {
                    showOngoingNotification();
                }
            } else if ((mask & 0x10000) != 0) {
                GTicket ticket = (GTicket) obj;
                // The ticket's listener is dropped before the status is recomputed.
                ticket.removeListener(this);
                showOngoingNotification();
            } else if ((mask & 0x20) != 0) {
                // show or update the forground service based on the ticket expiration time.
                showOngoingNotification();
            } else if ((mask & 0x1000000) != 0) {
                showOngoingNotification();
            } else if ((mask & 0x80) != 0) {
                // Iterates over a copy because ChatNotification.remove deletes entries from
                // chatNotifications.
                for (final ChatNotification chatNotification : new ArrayList<>(chatNotifications.values())) {
                    chatNotification.remove();
                }
            }

        } else if (4 == code) {
            // Each listed bit triggers the same full recompute of the ongoing notification.
            if ((mask & 1) != 0) {
                showOngoingNotification();
            } else if ((mask & 0x10) != 0) {
                showOngoingNotification();
            } else if ((mask & 2) != 0) {
                showOngoingNotification();
            } else if ((mask & 0x4000) != 0) {
                showOngoingNotification();
            }

        } else if (31 == code) {
            if ((mask & 0x10) != 0) {
                // The payload here is a chat room id.
                String roomId = (String) obj;
                updateChatNotification(roomId);
            }

        } else if (5 == code) {
            //Check if it is connected
            if ((mask & 3) != 0) {
                refreshNetworkWarning();
            }
        } else if (6 == code) {
            refreshBatteryWarning();
        } else if (8 == code) {
            // Only refreshes an existing ongoing notification; this path never creates one.
            if ((mask & 0x200) != 0) {
                if (ongoingNotification != null) {
                    ongoingNotification.refreshNotification();
                }
            }
        } else if (65538 == code) {
            if ((mask & 0x1000) != 0) {
                // The payload is a GUserMessage; handleUserMessage decides from its name whether
                // anything is shown.
                handleUserMessage((GUserMessage) obj);
            }
        } else if (131074 == code) {
            // This code runs two separate checks: the first may post a request or ticket-received
            // notification from a GUserTicket payload, and the second acts on a Long payload.
            if ((mask & 0x40) != 0) {
                showRequestNotification((GUserTicket) obj);
            } else if ((mask & 0x80) != 0) {
                showTicketReceived((GUserTicket) obj);
            }
            // The Long is narrowed to int; the removal helpers treat it as a count where zero or
            // less removes, updateGroupInvite as a count, and removeNotification as a notification
            // id.
            if ((mask & 1) != 0) {
                removeTicketReceived((int) ((Long) obj).longValue());
            } else if ((mask & 2) != 0) {
                long count = ((Long) obj).longValue();
                updateGroupInvite((int) count);
            } else if ((mask & 4) != 0) {
                removeRequestNotification((int) ((Long) obj).longValue());
            } else if ((mask & 0x20) != 0) {
                removeNotification((int) ((Long) obj).longValue());
            }
        }
    }

    /*
     * Arrived at destination.
     */
    private class ArrivedNotification extends BaseNotification implements
            GEventListener {
        /**
         * Posts an arrival notification whose tap sends an expire action and whose dismissal sends
         * a clear action to BrirotoService, both carrying the ticket id and this notification's
         * id. notificationId is already set here because BaseNotification's field initializer runs
         * inside super().
         */
        private ArrivedNotification(GTicket ticket, long when) {
            super();

            try {
                String tid = ticket.getId();

                // Without a ticket id nothing is posted and no listener is added.
                if (Helpers.isEmpty(tid)) {
                    return;
                }

                // Registering on the ticket is how this object later hears the event that removes
                // it; nothing in this class keeps a reference to it.
                ticket.addListener(this);
                String title = (String) service.getText(R.string.arrived_at_destination);

                builder.setTicker(title)
                        .setSmallIcon(resourceGateway.getDrawable(10))
                        .setWhen(when)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setVibrate(new long[]{0, 50, 30, 50, 70, 50, 30, 50})
                        .setContentIntent(createPendingServiceIntent(service, new Intent(service, BrirotoService.class).setAction("{\"GLYMPSE_ACTION\":\"expire\",\"tid\":\"" + tid + "\",\"nid\":" + notificationId + "}"), REQUEST_CODE_ARRIVED));
                // PendingIntent matching includes the intent's action, so the expire and clear
                // intents stay distinct even though both use REQUEST_CODE_ARRIVED.
                builder.setDeleteIntent(createPendingServiceIntent(service, new Intent(service, BrirotoService.class).setAction("{\"GLYMPSE_ACTION\":\"clear\",\"tid\":\"" + tid + "\",\"nid\":" + notificationId + "}"), REQUEST_CODE_ARRIVED));
                setTitle(title);
                setText(service.getString(R.string.click_to_expire));
                builder.setCategory(CATEGORY_EVENT);
                getNotificationManager().notify(notificationId, builder.build());
            } catch (Exception e) {
                Debug.ex(e, false);
            }
        }

        @Override
        public void eventsOccurred(GBriroto object, int code, int mask, Object obj) {
            // Removes its own listener and notification on the matching ticket event; any failure,
            // such as a payload of another type failing the cast, is swallowed.
            if (4 == code) {
                if ((mask & 2) != 0) {
                    try {
                        GTicket ticket = (GTicket) obj;
                        ticket.removeListener(this);
                        remove();
                    } catch (Throwable t) { /* something went wrong */ }
                }
            }
        }
    }

    /*
	 * Group invites/chat.
	 */
    private class GroupInviteNotification
            extends AlertNotification {

        /**
         * Fixed-text alert: the invitation string is ticker and title, the click-to-view string
         * the body, opening the launch activity under REQUEST_CODE_GROUP_INVITE.
         */
        private GroupInviteNotification() {

            super(service.getString(R.string.group_invitation_was_received),
                    service.getString(R.string.click_to_view),
                    REQUEST_CODE_GROUP_INVITE);
        }

    }

    /*
     * Briroto received.
     */
    private class TicketReceivedNotification extends BaseNotification {
        /**
         * Posts at once with the sender's nickname as title; it cancels itself on tap and is
         * local-only, so it is not bridged to other devices.
         */
        private TicketReceivedNotification(GUserTicket ticket) {
            super();
            builder.setContentTitle(ticket.getUser().getNickname())
                    .setContentText(service.getString(R.string.briroto_was_received))
                    .setLocalOnly(true)
                    .setAutoCancel(true)
                    .setContentIntent(createLaunchActivityPendingIntent(service, REQUEST_CODE_TICKET))
                    .setSmallIcon(R.drawable.notification_received);
            builder.setCategory(CATEGORY_MESSAGE);

            NotificationManagerCompat.from(service).notify(notificationId, builder.build());
        }

    }

    /*
	 * Request received.
	 */
    private class RequestNotification extends BaseNotification {
        /**
         * Posts a request notification titled with the requester's nickname, adding a reply action
         * and background image that apply on wearables.
         */
        private RequestNotification(GUserTicket ticket) {
            super();
            GTicketPrivate ticketPrivate = (GTicketPrivate) ticket.getTicket();
            builder.setContentTitle(ticket.getUser().getNickname())
                    .setContentText(service.getString(R.string.request_was_received))
                    .setContentIntent(createLaunchActivityPendingIntent(service, REQUEST_CODE_REQUEST))
                    .setSmallIcon(R.drawable.notification_received);
            builder.setCategory(CATEGORY_MESSAGE);
            final NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

            final Intent intent = BrirotoService.getServiceRequestIntent(service, ticketPrivate);
            // The request code is notificationIdCounter, which by now is one past this
            // notification's id; FLAG_CANCEL_CURRENT replaces any earlier PendingIntent that
            // matches.
            final PendingIntent pendingReplyIntent = PendingIntent.getService(service, notificationIdCounter, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            final NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.glogo_v2,
                    service.getString(R.string.reply_with_a_briroto),
                    pendingReplyIntent).build();

            wearableExtender.addAction(replyAction);
            wearableExtender.setBackground(BitmapFactory.decodeResource(service.getResources(), R.drawable.bg_wru));

            wearableExtender.extend(builder);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service);
            notificationManager.notify(notificationId, builder.build());
        }

    }

    /*
     * Generic alert.
     */

    private class AlertNotification extends BaseNotification {


        /**
         * The ticker argument is both ticker and content title, and the title argument becomes the
         * body text; the alert is posted on construction with the current time.
         */
        private AlertNotification(String ticker, String title, int requestCode) {
            super();
            try {
                builder.setTicker(ticker)
                        .setSmallIcon(resourceGateway.getDrawable(12))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setVibrate(new long[]{0, 50, 30, 50, 70, 50, 30, 50})
                        .setContentIntent(createLaunchActivityPendingIntent(service, requestCode));
                builder.setCategory(CATEGORY_MESSAGE);
                setTitle(ticker);
                setText(title);
                getNotificationManager().notify(notificationId, builder.build());
            } catch (Exception e) {
                Debug.ex(e, false);
            }
        }
    }

    /*
     * User Message.
     */
    private class UserMessageNotification extends BaseNotification {

        /**
         * Builds and posts immediately from the message primitive; the caller stores it by
         * notificationId for later removal.
         */
        public UserMessageNotification(GPrimitive message) {
            super();

            showUserMessage(message);
        }

        /**
         * Uses the label resource when one is set, otherwise the non-localized label from
         * ApplicationInfo.
         */
        private String getAppLabel(Context context) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();

            int stringId = applicationInfo.labelRes;

            return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        }

        /**
         * The content field fills both the collapsed text and the expanded big text, under the app
         * label as title.
         */
        private void showUserMessage(GPrimitive message) {
            String str = message.getString("content");

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                    .bigText(str)
                    .setBigContentTitle(getAppLabel(service));

            final PendingIntent intent = createUserVisiblePendingIntent(service, message, notificationId);

            // Dismissing sends a clear action carrying this notification's id to BrirotoService.
            final Intent clearIntent = new Intent(service, BrirotoService.class).setAction("{\"GLYMPSE_ACTION\":\"clear\",\"nid\":" + notificationId + "}");
            final PendingIntent deleteIntent = createPendingServiceIntent(service, clearIntent, REQUEST_CODE_USER_MESSAGE);

            builder.setAutoCancel(true)
                    .setStyle(bigTextStyle)
                    .setContentTitle(getAppLabel(service))
                    .setContentText(str)
                    .setContentIntent(intent)
                    .setDeleteIntent(deleteIntent)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setSmallIcon(R.drawable.notification_00);
            builder.setCategory(CATEGORY_EVENT);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service);
            notificationManager.notify(notificationId, builder.build());
        }

        /**
         * Overrides of getChannelId are called from the BaseNotification constructor before this
         * class's own fields are set, so the id must come from a static value as here.
         */
        @Override
        protected String getChannelId() {
            return userMessageChannelId;
        }
    }

    /*
     * Chat messages.
     */
    private class ChatNotification extends BaseNotification {
        /**
         * Room whose messages this notification shows; also its key in chatNotifications, which
         * remove deletes.
         */
        private String roomId;
        /**
         * Every message added since creation, replayed into a new MessagingStyle on each addition.
         */
        private Vector<NotificationCompat.MessagingStyle.Message> styledMessages = new Vector<NotificationCompat.MessagingStyle.Message>();
        private Vector<GChatMessage> chatMessages = new Vector<>();

        /**
         * Posts the room's first message at once; later messages go through addChatMessage under
         * the same id.
         */
        public ChatNotification(GChatMessage message, String roomId) {
            super();
            this.roomId = roomId;
            addChatMessage(message);
        }

        private void showBigTextMessage(GChatMessage message) {
            chatMessages.add(message);
            StringBuilder text = new StringBuilder();
            for (GChatMessage chatMessage : chatMessages) {
                text.append(chatMessage.getContents());
                text.append('\n');
            }
            text.deleteCharAt(text.length() - 1);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                    .bigText(text)
                    .setBigContentTitle(briroto.getUserManager().getSelf().getNickname());
            Intent serviceChatMessageIntent = BrirotoService.getServiceChatMessageIntent(service, String.valueOf(message.getId()), roomId, notificationId);
            final PendingIntent intent = createPendingServiceIntent(service, serviceChatMessageIntent, REQUEST_CODE_CHAT);
            final Intent clearIntent = new Intent(service, BrirotoService.class).setAction("{\"GLYMPSE_ACTION\":\"clear\",\"nid\":" + notificationId + "}");
            final PendingIntent deleteIntent = createPendingServiceIntent(service, clearIntent, REQUEST_CODE_CHAT);
            builder.setLocalOnly(true)
                    .setAutoCancel(true)
                    .setStyle(bigTextStyle)
                    .setContentTitle(briroto.getUserManager().getSelf().getNickname())
                    .setContentText(chatMessages.lastElement().getContents())
                    .setContentIntent(intent)
                    .setDeleteIntent(deleteIntent)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setSmallIcon(R.drawable.notification_received);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service);
            notificationManager.notify(notificationId, builder.build());
        }

        /**
         * Chat uses the high-importance message channel; the value is static, as the
         * constructor-time call requires.
         */
        @Override
        protected String getChannelId() {
            return messageChannelId;
        }

        /**
         * Removing pending notifications
         */
        @Override
        public void remove() {
            // Besides cancelling, drops the history and the map entry, so the room's next message
            // starts a new notification with a new id holding only that message.
            super.remove();
            styledMessages.clear();
            chatMessages.clear();
            chatNotifications.remove(this.roomId);
        }

        /**
         * Appends the message and rebuilds the style from the whole history, so the repost under
         * the same id lists every message since creation, with the user's own nickname as the
         * style's name. The tap intent is rebuilt for the newest message's id.
         */
        public void addChatMessage(GChatMessage message) {
            styledMessages.add(new NotificationCompat.MessagingStyle.Message(
                    message.getContents(),
                    message.getCreatedTime(),
                    message.getAuthor()
            ));
            NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(briroto.getUserManager().getSelf().getNickname());
            for (NotificationCompat.MessagingStyle.Message styledMessage : styledMessages) {
                messagingStyle.addMessage(styledMessage);
            }
            Intent serviceChatMessageIntent = BrirotoService.getServiceChatMessageIntent(service, String.valueOf(message.getId()), roomId, notificationId);
            // Each rebuild goes through createPendingServiceIntent, which cancels any
            // PendingIntent matching the new intent and request code before creating it.
            final PendingIntent intent = createPendingServiceIntent(service, serviceChatMessageIntent, REQUEST_CODE_CHAT);
            final Intent clearIntent = new Intent(service, BrirotoService.class).setAction("{\"GLYMPSE_ACTION\":\"clear\",\"nid\":" + notificationId + "}");
            final PendingIntent deleteIntent = createPendingServiceIntent(service, clearIntent, REQUEST_CODE_CHAT);
            builder.setLocalOnly(true)
                    .setAutoCancel(true)
                    .setStyle(messagingStyle)
                    .setContentIntent(intent)
                    .setDeleteIntent(deleteIntent)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setSmallIcon(R.drawable.notification_received);
            builder.setCategory(CATEGORY_MESSAGE);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service);
            notificationManager.notify(notificationId, builder.build());
        }

    }

    /**
     * Common base holding a builder on the subclass's channel and a unique id.
     */
    private class BaseNotification extends NotificationCompat {
        protected final NotificationCompat.Builder builder;

        /**
         * Assigned from the shared counter when the object is constructed, before any subclass
         * constructor body runs.
         */
        protected final int notificationId = notificationIdCounter++;

        /**
         * Checks the channel before building, so on Android O and later a channel deleted since
         * startup is created again before posting.
         */
        public BaseNotification() {
            ensureChannel(getChannelId());
            builder = new NotificationCompat.Builder(service, getChannelId());
        }

        protected void setText(String text) {
            builder.setContentText(text);
        }

        protected void setTitle(String text) {
            builder.setContentTitle(text);
        }

        protected String getChannelId() {
            return defaultChannelId;
        }

        /**
         * Only cancels the posted notification by id; clearing the provider's field that points to
         * it is left to callers.
         */
        public void remove() {
            getNotificationManager().cancel(notificationId);
        }
    }

    /**
     * Removes any earlier request notification so only one is tracked and shown.
     */
    private void showRequestNotification(GUserTicket userTicket) {
        if (requestNotification != null) {
            requestNotification.remove();
        }

        requestNotification = new RequestNotification(userTicket);
    }

    /**
     * Stored by id so a later removal event carrying that id finds it.
     */
    private void showUserVisibleNotification(GPrimitive message) {
        UserMessageNotification userMessageNotification = new UserMessageNotification(message);

        userMessageNotifications.put(userMessageNotification.notificationId, userMessageNotification);
    }

    /**
     * Does nothing when local chat notifications are disabled or the room is unknown. Each call
     * takes the room's last message and either starts the room's notification or appends to it, so
     * the shown history grows by one message per call.
     */
    private void updateChatNotification(String roomId) {
        if (!briroto.getConfig().isLocalChatNotificationsEnabled()) {
            return;
        }

        final GChatRoom chatRoom = briroto.getChatManager().getChatRoom(roomId);
        if (chatRoom != null) {
            final GArray<GChatMessage> chatMessages = chatRoom.getChatMessages();
            final GChatMessage lastMessage = chatMessages.at(chatMessages.length() - 1);

            ChatNotification chatNotification = chatNotifications.get(roomId);

            if (chatNotification == null) {
                chatNotification = new ChatNotification(lastMessage, roomId);
                chatNotifications.put(roomId, chatNotification);
            } else {
                chatNotification.addChatMessage(lastMessage);
            }
        }

    }

    /**
     * Looks the id up among user-message notifications first, then compares it with the ongoing,
     * group-invite, ticket and request notifications; an id matching none is ignored.
     */
    private void removeNotification(int notificationId) {
        Debug.log(1, "Removing Notification");

        final UserMessageNotification userMessageNotification = userMessageNotifications.get(notificationId);
        if (userMessageNotification != null) {
            userMessageNotification.remove();
        } else {
            // For the ongoing notification the countdown is stopped as well, and clearing the
            // field makes the next showOngoingNotification build a fresh one.
            if (ongoingNotification != null && notificationId == ongoingNotification.notificationId) {
                ongoingNotification.cancelCountDown();
                ongoingNotification.remove();
                ongoingNotification = null;
            } else if (groupInviteNotification != null && notificationId == groupInviteNotification.notificationId) {
                groupInviteNotification.remove();
                groupInviteNotification = null;
            } else if (ticketNotification != null && notificationId == ticketNotification.notificationId) {
                ticketNotification.remove();
                ticketNotification = null;
            } else if (requestNotification != null && notificationId == requestNotification.notificationId) {
                requestNotification.remove();
                requestNotification = null;
            }
        }

    }

    /**
     * Removes any earlier ticket-received notification so only one is tracked and shown.
     */
    private void showTicketReceived(GUserTicket ticket) {
        if (ticketNotification != null) {
            ticketNotification.remove();
        }

        ticketNotification = new TicketReceivedNotification(ticket);
    }

    /**
     * A count above zero leaves the notification in place; zero or less removes it.
     */
    private void removeTicketReceived(int count) {
        if (count <= 0 && ticketNotification != null) {
            ticketNotification.remove();
            ticketNotification = null;
        }
    }

    /**
     * Shows the invite alert when the count turns positive and removes it at zero or below;
     * repeated positive counts do not repost it.
     */
    private void updateGroupInvite(int count) {
        boolean isCount = count > 0;
        if (isCount && groupInviteNotification == null) {
            groupInviteNotification = new GroupInviteNotification();

        } else if (!isCount && groupInviteNotification != null) {
            groupInviteNotification.remove();
            groupInviteNotification = null;
        }
    }

    /**
     * Walks the user message, its data row, the row's value and its name, stopping at the first
     * null; only the name visible_tray_notification posts a notification.
     */
    private void handleUserMessage(GUserMessage userMessage) {
        if (userMessage == null) {
            return;
        }

        GDataRow row = userMessage.getMessage();

        if (row == null) {
            return;
        }

        GPrimitive message = row.getValue();

        if (message == null) {
            return;
        }

        String name = message.getString("name");

        if (name == null) {
            return;
        }

        if (Helpers.safeEquals(name, "visible_tray_notification")) {
            showUserVisibleNotification(message);
        }
    }

    private void removeRequestNotification(int count) {
        if (count <= 0 && requestNotification != null) {
            requestNotification.remove();
            requestNotification = null;
        }
    }

    /**
     * On Android O and later, a missing channel causes all three channels to be created, not just
     * the one asked for.
     */
    private void ensureChannel(String channelId) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationChannel channel = getNotificationManager().getNotificationChannel(channelId);

            if (channel == null) {
                Debug.log(4, "Attempted to use a notification channel before it was created. Creating channels now.");

                createNotificationChannels();
            }
        }
    }

    /**
     * Maps a count to one of ten drawables: 9 or more use image 9, 1 to 8 use their own number,
     * and 0 or negative use image 0. For example, 12 gives 9 and 3 gives 3.
     */
    protected int getCountIcon(int count) {
        int image = 0;
        if (count >= 9) {
            image = 9;
        } else if (count >= 8) {
            image = 8;
        } else if (count >= 7) {
            image = 7;
        } else if (count >= 6) {
            image = 6;
        } else if (count >= 5) {
            image = 5;
        } else if (count >= 4) {
            image = 4;
        } else if (count >= 3) {
            image = 3;
        } else if (count >= 2) {
            image = 2;
        } else if (count >= 1) {
            image = 1;
        }
        return resourceGateway.getDrawable(image);
    }

    private static Intent createLaunchIntent(Context context) {
        // Prefers an activity in this package that handles the "com.briroto.android.NOTIFICATION"
        // action, taking the first match if there are several. Otherwise it uses the package's
        // launch intent, which is null when the app has no launcher activity.
        final ResolveInfo resolveInfo = resolveNotificationActivity(context, "com.briroto.android.NOTIFICATION");
        if (resolveInfo != null) {
            final ActivityInfo info = resolveInfo.activityInfo;
            final Intent intent = new Intent();
            intent.setClassName(info.applicationInfo.packageName, info.name);
            return intent;
        } else {
            return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
    }

    /**
     * Returns the first matching activity, or null when the query finds none.
     */
    private static ResolveInfo resolveNotificationActivity(Context context, String action) {
        final List<ResolveInfo> infos = queryActivities(context, action);
        return (infos.size() == 0) ? null : infos.get(0);
    }

    /**
     * The query is limited to this app's package, so activities of other apps handling the same
     * action are never picked.
     */
    private static List<ResolveInfo> queryActivities(Context context, String action) {
        final Intent intent = new Intent(action, null);
        intent.setPackage(context.getPackageName());
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    /**
     * FLAG_UPDATE_CURRENT keeps one PendingIntent per request code for the launch intent and
     * refreshes its extras; FLAG_IMMUTABLE keeps senders from changing the intent.
     */
    public static PendingIntent createLaunchActivityPendingIntent(Context context, int requestCode) {
        return PendingIntent.getActivity(context, requestCode, createLaunchIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Cancels any existing PendingIntent matching this intent and request code, then creates a new
     * one, so an earlier notification built with a matching intent no longer delivers it.
     */
    public static PendingIntent createPendingServiceIntent(Context context, Intent intent, int requestCode) {
        PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT |
                PendingIntent.FLAG_IMMUTABLE).cancel();

        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT |
                PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent createUserVisiblePendingIntent(Context context,
                                                               final GPrimitive message, int requestCode) {
        // Copies the pickup id, task id and type from the message into extras when present, as
        // string, long and string.
        final Intent launchIntent = createLaunchIntent(context);

        if (message.hasKey("pickup_id")) {
            launchIntent.putExtra("PICKUP_ID", message.getString("pickup_id"));
        }

        if (message.hasKey("task_id")) {
            launchIntent.putExtra("TASK_ID", message.getLong("task_id"));
        }

        if (message.hasKey("type")) {
            launchIntent.putExtra("TYPE", message.getString("type"));
        }

        // The notification id is the request code, so each user-message notification keeps its
        // own PendingIntent and extras (intents differing only in extras would share one).
        return PendingIntent.getActivity(context, requestCode, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /*
	 * Simple service callbacks.
	 */
    @Override
    public void serviceStarted(Service service, GBriroto briroto) {
        // Fields are set before channels are created and listeners added, because both need
        // service and briroto, and events can arrive as soon as a listener is registered.
        this.service = service;
        this.briroto = briroto;

        // The resource gateway supplies the drawables used for icons; the cast requires the
        // instance to be a GBrirotoPrivate.
        this.resourceGateway = ((GBrirotoPrivate) briroto).getContextHolder().getResourceGateway();

        createNotificationChannels();
        briroto.addListener(this);
        // Tickets already in history get the listener here; tickets added later are registered
        // from eventsOccurred.
        GHistoryManager historyManager = briroto.getHistoryManager();
        if (null != historyManager) {
            GArray<GTicket> tickets = historyManager.getTickets();
            for (GTicket ticket : tickets) {
                ticket.addListener(this);
            }
        }

        // Each manager is optional; a null one is skipped and its events never arrive.
        GEventSink chatManager = briroto.getChatManager();
        if (null != chatManager) {
            chatManager.addListener(this);
        }

        GNetworkManager networkManager = briroto.getNetworkManager();
        if (null != networkManager) {
            networkManager.addListener(this);
        }

        GBatteryManager batteryManager = briroto.getBatteryManager();
        if (null != batteryManager) {
            batteryManager.addListener(this);
        }

        GEventSink locationManager = briroto.getLocationManager();
        if (null != locationManager) {
            locationManager.addListener(this);
        }
    }

    @Override
    public void serviceStopped() {
        // The countdown is stopped first so no timer fires after the service stops.
        if (ongoingNotification != null) {
            ongoingNotification.cancelCountDown();
        }

        // Unregisters from the same sources serviceStarted registered on, then clears briroto.
        if (briroto != null) {
            final GHistoryManager historyManager = briroto.getHistoryManager();
            if (null != historyManager) {
                for (GTicket ticket : historyManager.getTickets()) {
                    ticket.removeListener(this);
                }
            }

            final GEventSink chatManager = briroto.getChatManager();
            if (null != chatManager) {
                chatManager.removeListener(this);
            }

            final GNetworkManager networkManager = briroto.getNetworkManager();
            if (null != networkManager) {
                networkManager.removeListener(this);
            }

            final GBatteryManager batteryManager = briroto.getBatteryManager();
            if (null != batteryManager) {
                batteryManager.removeListener(this);
            }

            final GEventSink locationManager = briroto.getLocationManager();
            if (null != locationManager) {
                locationManager.removeListener(this);
            }

            briroto.removeListener(this);
            briroto = null;
        }

        // Zero counts remove the ticket, invite and request notifications if present; the ongoing
        // one goes through removeNotification so its countdown and field are cleared too.
        removeTicketReceived(0);
        updateGroupInvite(0);
        removeRequestNotification(0);
        if (ongoingNotification != null) {
            removeNotification(ongoingNotification.notificationId);
        }

        for (final ChatNotification chatNotification : new ArrayList<>(chatNotifications.values())) { // To avoid 'concurrent modification' exception
            chatNotification.remove();
        }
        for (final UserMessageNotification userMessageNotification : new ArrayList<>(userMessageNotifications.values())) { // To avoid 'concurrent modification' exception
            userMessageNotification.remove();
        }

        // Cleared last because the removals above need it to fetch the notification manager if it
        // was never cached.
        service = null;
    }
}
