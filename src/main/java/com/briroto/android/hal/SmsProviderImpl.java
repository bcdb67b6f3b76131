/*
 * Sends SMS text one message at a time through the SmsManager, reached via the
 * Reflection._SmsManager wrapper. sendSms splits the body into parts and gives each part a
 * SentReceiver, with its own broadcast action and a 10-second timeout, then hands all parts to the
 * manager. pendingCount tracks parts still awaiting a result. While it is above zero, new messages
 * are queued, and whichever broadcast or timeout brings it to zero sends the next queued message.
 * canDeviceSendSms reports whether hardware and permission allow sending, and a sent first part
 * copies the message into the system sent folder.
 */
package com.briroto.android.hal;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.briroto.android.lib.Debug;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

class SmsProviderImpl implements GSmsProvider {
    private Context context = null;
    private int pendingCount = 0;
    /**
     * Messages that arrived while earlier parts were outstanding, in FIFO order; one is taken each
     * time pendingCount returns to zero.
     */
    private Queue<PendingMessage> messageQueue = new LinkedList<PendingMessage>();
    /**
     * The no-argument constructor binds to the looper of the thread that builds this provider, so
     * the timeout tasks run on that thread.
     */
    private Handler handler = new Handler();

    public SmsProviderImpl(Context context)
    {
        this.context = context;
    }

    private boolean isAirplaneModeOn()
    {
        try {
            // Any throw while reading the setting is swallowed and treated as airplane mode off.
            int status = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
            return status != 0;
        } catch (Throwable t) {}

        return false;
    }

    // Reads the Android id; the result is not used, so this check never fails.
    private boolean checkAndroidId() {
        try {
            Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {}

        return false;
    }

    @Override
    public int canDeviceSendSms() {
        boolean badAndroidId = checkAndroidId();
        boolean airPlaneMode = isAirplaneModeOn();
        boolean hasPermissions = ApplicationHolder.hasPermission(context, Manifest.permission.SEND_SMS);
        // -1 matches neither PHONE_TYPE_NONE nor SIM_STATE_ABSENT, so if the telephony lookup
        // throws, these two values do not mark the hardware as unable to send.
        int phoneType = -1;
        int simState = -1;

        try {
            TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneType = telephonyMgr.getPhoneType();
            simState = telephonyMgr.getSimState();

        } catch (Throwable t) {
            Debug.ex(t, false);
        }

        // Hardware is checked before permission, so a device in airplane mode without SEND_SMS
        // reports 3, not 2. The codes are 1 ready, 2 permission missing and 3 hardware cannot
        // send.
        if (badAndroidId
                || airPlaneMode
                || (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                || (android.telephony.TelephonyManager.SIM_STATE_ABSENT == simState)
                ) {
            // Hardware cannot send
            return 3;
        } else if (!hasPermissions) {
            // Permission is missing
            return 2;
        }
        return 1;
    }

    protected void sendNextQueued() {
        // poll() returns null on an empty queue, so with nothing waiting this does nothing.
        PendingMessage msg = messageQueue.poll();

        if (msg != null) {
            Debug.log(1, "Sending message from queue: " + msg.number);
            sendSms(msg.number, msg.body, msg.listener);
        }
    }

    @Override
    public boolean sendSms(String number, String body, GSmsListener listener) {
        // Permission and the SmsManager load are checked before queueing, so a message failing
        // either check is refused with false rather than queued.
        if (!ApplicationHolder.hasPermission(context, Manifest.permission.SEND_SMS)) {
            return false;
        }

        if (!Reflection._SmsManager.Load()) {
            return false;
        }

        // Queue any pending messages so they are sent serially.
        if (pendingCount > 0) {
            enqueue(number, body, listener);
            // True here means only that the message was queued; the listener hears the outcome
            // after it is actually sent.
            return true;
        }

        try {
            Object mgr = Reflection._SmsManager.getDefault();
            // A body short enough for one SMS gives a single part, so exactly one receiver is
            // created.
            ArrayList<String> parts = Reflection._SmsManager.divideMessage(mgr, body);

            ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>(parts.size());
            // The parts' receivers share one listener, which completes once for the message: with
            // the first part that fails, or with the last part once all have succeeded.
            GSmsListener messageListener = new GSmsListener() {
                private int pending = parts.size();

                @Override
                public void complete(boolean success, int result, String errorDesc, Object data) {
                    // With three parts that all succeed, pending goes 3, 2, 1, 0 and success is
                    // reported once, on the third. If the second fails, failure is reported at
                    // once and pending is set to 0, so the third result is ignored.
                    if ((pending > 0) && (!success || (--pending == 0))) {
                        pending = 0;
                        listener.complete(success, result, errorDesc, data);
                    }
                }
            };
            // Reset here, then counted up to parts.size() as the receivers are made; each receiver
            // later decrements it once, through its broadcast or its timeout.
            pendingCount = 0;
            for (int i = 0; i < parts.size(); i++) {
                // The listener hash and part index make each part's action distinct, so each
                // receiver's filter matches only its own part's broadcast.
                String action = SentReceiver.SENT_ACTION + "_" + listener.hashCode() + "_" + i;
                Intent sentIntent = new Intent(action);
                sentIntent.setPackage(context.getPackageName());
                PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent, 0);
                pendingIntents.add(sentPI);

                // The receiver registers itself and posts its timeout in its constructor, so no
                // reference is kept here.
                new SentReceiver(messageListener, sentIntent.getAction(), number, body, i);
                pendingCount++;
            }

            // No delivery intents are passed, so only each part's sent result is tracked; the
            // number is reduced to its digits first.
            Reflection._SmsManager.sendMultipartTextMessage(mgr, Helpers.getDigitsString(number), null, parts, pendingIntents, null);

            return true;
        }
        catch(Throwable t) {
            Debug.ex(t, false);
        }

        return false;
    }

    private class PendingMessage {
        PendingMessage(String number, String body, GSmsListener listener) {
            this.number = number;
            this.body = body;
            this.listener = listener;
        }

        protected String number;
        protected String body;
        protected GSmsListener listener;
    }

    private void enqueue(String number, String body, GSmsListener listener) {
        Debug.log(1, "Adding message to queue: " + number);
        messageQueue.add(new PendingMessage(number, body, listener));
    }

    private class SentReceiver extends BroadcastReceiver {
        /**
         * sendSms appends the listener hash and part index to this prefix for each part's action.
         */
        private static final String SENT_ACTION = "com.briroto.android.kit.send.SMS_SENT";

        private TimeoutTask timeoutTask = null;

        private GSmsListener listener;
        private String sentAction;
        private String number;
        private String text;
        private int partIndex;
        /**
         * Set for result code 1999 and for unrecognized codes; its only effect is that
         * handleResult dumps the intent to the log.
         */
        private boolean failed;

        public SentReceiver(GSmsListener listener, String action, String number, String text, int partIndex) {
            this.listener = listener;
            this.sentAction = action;
            this.number = number;
            this.text = text;
            this.partIndex = partIndex;
            Debug.log(1, "SmsBroadcastReceiver.SmsBroadcastReceiver() - " + action);

            // register a timeout handler to shut off running listeners
            timeoutTask = new TimeoutTask();
            // The 10-second limit starts when the receiver is created, just before the parts are
            // handed to the SmsManager.
            handler.postDelayed(timeoutTask, 10 * 1000);


            // With no context the receiver is never registered, and only the timeout can finish
            // the part.
            if (context != null) {
                // The receiver is not exported; the results come through this app's own pending intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.registerReceiver(this, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(this, new IntentFilter(action));
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // cancel the timeout handler
                handler.removeCallbacks(timeoutTask);

                // The timeout was removed above, so this part decrements the count only once. The
                // next queued message starts before this part's own result is handled.
                --pendingCount;
                if (pendingCount == 0) {
                    sendNextQueued();
                }

                handleResult(intent);

            } catch (Throwable t) {
                Debug.ex(t, false);
            }
        }

        private class TimeoutTask implements Runnable {
            @Override
            public void run() {
                Debug.log(5, "SMS Timeout - No SMS_SENT intent received");

                // Decrements the count just as a broadcast would, so a part whose broadcast never
                // arrives still lets the queue move on.
                --pendingCount;
                if (pendingCount == 0) {
                    sendNextQueued();
                }

                // Code 777 marks a timeout. The shared message listener takes this failure as the
                // result for the whole message.
                listener.complete(false, 777, "SMS Timeout - No SMS_SENT intent received", null);
                listener = null;
                unregister();
            }
        }

        private void unregister()
        {
            if (context != null) {
                try {
                    // Unregistering a receiver that was never registered throws; that throw is
                    // caught and logged.
                    context.unregisterReceiver(this);
                }
                catch (Throwable t) {
                    Debug.ex(t, false);
                }
            }
        }

        private void handleResult(Intent intent)
        {
            boolean success = false;
            boolean failure = false;
            int result = 0;
            int errorNum = 0;
            String errorDesc = null;

            // The result code set on the sent broadcast; Activity.RESULT_OK means the part was
            // sent.
            switch (getResultCode())
            {
                case Activity.RESULT_OK:
                {
                    success = true;
                    break;
                }

                case android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                {
                    result = 1;
                    errorDesc = "General failure. The phone number may be invalid.";
                    // Only generic failure reads an extra error number; the radio, PDU and service
                    // cases leave errorNum at 0, so their text gets no suffix.
                    errorNum = intent.getIntExtra("errorCode", 0);
                    break;
                }

                case android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF:
                {
                    result = 2;
                    errorDesc = "Radio is off. Are you in airplane mode?";
                    break;
                }

                case android.telephony.SmsManager.RESULT_ERROR_NULL_PDU:
                {
                    result = 3;
                    errorDesc = "Invalid SMS message format";
                    break;
                }

                case android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE:
                {
                    result = 4;
                    errorDesc = "No SMS service";
                    break;
                }

                // No description is set, so the part counts as neither success nor failure and the
                // listener is not called. The receiver is still unregistered.
                case 1999:
                {
                    // report neither success nor failure
                    failed = true;
                    break;
                }

                default:
                {
                    // add generic error
                    failed = true;
                    errorDesc = "Unknown error";
                    // For a result code of 7, result is 7 and the text is "Unknown error (7)". A
                    // code of -5 gives result 555 and "Unknown error (-5)", and a code of 0 gives
                    // 555 and plain "Unknown error".
                    errorNum = getResultCode();
                    if (errorNum > 0) {
                        result = errorNum;
                    } else {
                        result = 555;
                    }
                    break;
                }
            }

            // add a standard error description if needed
            if ((errorDesc != null) && (errorNum != 0))
            {
                // A generic failure with errorCode extra 5 becomes "General failure. The phone
                // number may be invalid. (5)".
                errorDesc = errorDesc + " (" + errorNum + ")";
            }

            // determine failure
            if (!success)
            {
                // Any branch that set a description counts as a failure; only code 1999 leaves
                // success and failure both false.
                if (errorDesc != null)
                {
                    // there was an error
                    failure = true;
                }
            }

            // add to sent folder
            if (success && (partIndex == 0))
            {
                // Only part 0 saves, and text is the whole body, so a multipart message is copied
                // to the sent folder once, when its first part is sent.
                saveToSentFolder(number, text);
            }

            // notify the user
            Debug.log(1, "SmsBroadcastReceiver.handleIntent() - " + sentAction + ", Success: " + success + ", Failed: " + failure + ", Error: " + errorDesc + ", Code: " + errorNum + ", Result: " + result);
            if (failed)
            {
                DebugBase.dumpIntent(intent);
            }

            if (success || failure)
            {
                if (listener != null)
                {
                    // For a multipart message this call goes to the shared message listener, which
                    // decides when the caller's own listener is told.
                    listener.complete(success, result, errorDesc, null);
                    listener = null;
                }
            }

            // The receiver is unregistered once its part's result is in.
            unregister();
        }
    }

    /**
     * Inserts the message into the system sent-SMS provider after checking SEND_SMS. Returns true
     * only when the insert yields a row URI; any throw is logged and gives false.
     */
    protected boolean saveToSentFolder(String number, String body) {
        if (!ApplicationHolder.hasPermission(context, Manifest.permission.SEND_SMS)) {
            return false;
        }

        try {
            ContentValues contentValues = new ContentValues();
            // Digits only, the same form of the number the message was sent to.
            contentValues.put("address", Helpers.getDigitsString(number));
            contentValues.put("body", body);

            Uri uri = context.getContentResolver().insert(Uri.parse("content://sms/sent"), contentValues);

            return (uri != null);

        } catch (Throwable t) {
            Debug.log(1, "Unable to save SMS in system sent SMS folder. This is fine - you need READ_SMS and SEND_SMS if you want this to work.");
        }

        return false;
    }
}
