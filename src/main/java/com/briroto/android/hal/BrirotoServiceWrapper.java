package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.briroto.android.api.GBriroto;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

//! Wraps the local BrirotoService together with its connectivity and time change receivers
class BrirotoServiceWrapper implements GServiceWrapper
{
    // Inner classes.

    private class TimeChangeReceiver extends BroadcastReceiver
    {
        /**
         * -1 marks a receiver that has not been registered.
         */
        private long lastWallClock = -1;
        private long lastElapsed = -1;

        private Context context;

        public void register(Context context)
        {
            this.context = context;
            lastWallClock = System.currentTimeMillis();
            lastElapsed = SystemClock.elapsedRealtime();

            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
            context.registerReceiver(this, filter);
        }

        public void unregister()
        {
            // register() must come first, or context is still null here.
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Nothing happens while time sync is off or no Briroto instance is attached.
            if (!Intent.ACTION_TIME_CHANGED.equals(action) || !BrirotoService.isTimeSynchronizationEnabled() || (BrirotoService._briroto == null))
                return;

            if (isClockJumped())
            {
                // Make sure corrected time object gets updated amid the clock change.
                BrirotoService._briroto.getCorrectedTime().flushBiasSetFlag();

                // Trigger a server post right away after the clock change.
                BrirotoService._briroto.getServerPost().doPost();
            }
        }


        // Private methods.

        private boolean isClockJumped()
        {
            long wallClock = System.currentTimeMillis();
            long elapsed = SystemClock.elapsedRealtime();
            long delta = Math.abs(wallClock - lastWallClock);
            long deltaElapsed = Math.abs(elapsed - lastElapsed);
            // If the wall clock moved 400000 ms while elapsed time moved 60000 ms, the difference
            // of 340000 ms counts as a jump. Because abs is taken, backward jumps count too.
            long difference = Math.abs(delta - deltaElapsed);

            // Update for future calls
            lastWallClock = wallClock;
            // The baseline moves on every broadcast, so each change is measured against the
            // previous one rather than against register().
            lastElapsed = elapsed;

            // Five minutes is 300000 ms; smaller clock adjustments are ignored.
            final long CORRECTION_MS = (5 * 60 * 1000);
            return (difference > CORRECTION_MS);
        }
    }


    // Members.

    private Context context;
    private ConnectivityListener connectivityListener;
    private TimeChangeReceiver timeChangeReceiver;


    // Private methods.

    //! Start Briroto service provided and maintained by the library itself.
    private void startBrirotoService() {
        try {
            Intent intent = new Intent(context, BrirotoService.class);
            // The package is set so the intent can only resolve inside this app.
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        } catch (IllegalStateException e) {
            // startService can throw this while the app is in the background; the failure is
            // logged and start() carries on.
            Debug.log(4, "IllegalStateException: BrirotoService failed to start");
        }
    }

    private void stopBrirotoService() {
        Intent intent = new Intent(context, BrirotoService.class);
        intent.setPackage(context.getPackageName());
        context.stopService(intent);
    }


    // GServiceWrapper impl.

    //! Enable XoA notifications to arrive via the service
    @Override
    public void enableXoANotifications(boolean enableAccountSupport)
    {
        BrirotoService.enableXoaNotifications(enableAccountSupport);
    }

    //! Indicate an active state (starts a local service)
    @Override
    public void setActive(boolean active)
    {
        // Passing false does nothing here; the service is stopped only by stop().
        if (active)
        {
            Debug.log(1, "ServiceWrapper.setActive() - calling local startService()");
            startBrirotoService();
        }
    }

    //! Start up service handler
    @Override
    public void start(GBriroto briroto)
    {
        GBrirotoPrivate glympseprivate = (GBrirotoPrivate)briroto;
        context = glympseprivate.getContextHolder().getContext();
        // This static field is how BrirotoService reaches the instance. stop() clears it, and the
        // time receiver and updatePushAvailability check it for null.
        BrirotoService._briroto = glympseprivate;

        Debug.log(1, "ServiceWrapper.start() - calling local startService()");
        startBrirotoService();

        // Initialize the channels.
        BrirotoService.initializeNotifications();

        //Start listening for connectivity changes
        connectivityListener = new ConnectivityListener();
        connectivityListener.start(context, glympseprivate);

        timeChangeReceiver = new TimeChangeReceiver();
        timeChangeReceiver.register(context);

        // safeEquals lets a null push type match neither branch.
        if (Helpers.safeEquals(Platform.getPushType(), "google"))
        {
            FCM.register();
        }
        else if (Helpers.safeEquals(Platform.getPushType(), "kindleadm"))
        {
            // Any Throwable from ADM setup, including a class-loading error, is swallowed so
            // start() still completes.
            try
            {
                ADMWrapper admWrapper = new ADMWrapper();
                admWrapper.register(context);
            }
            catch (Throwable ignored)
            {

            }
        }
    }

    //! Stop the service
    @Override
    public void stop()
    {
        // The null checks let a repeated stop() skip receivers that were already released.
        if (timeChangeReceiver != null) {
            timeChangeReceiver.unregister();
            timeChangeReceiver = null;
        }

        if (connectivityListener != null) {
            connectivityListener.stop();
            connectivityListener = null;
        }

        BrirotoService._briroto = null;

        Debug.log(1, "ServiceWrapper.stopService() - calling local stopService()");
        stopBrirotoService();
    }

    //! Indicate available push channels.
    @Override
    public void updatePushAvailability()
    {
        int pushAvailability = Platform.getPushAvailability();
        GBrirotoPrivate briroto = BrirotoService._briroto;
        if (briroto == null) {
            return;
        }
        briroto.getNetworkManagerPrivate().updatePushAvailability(pushAvailability);
    }

}
