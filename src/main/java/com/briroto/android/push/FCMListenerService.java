/*
 * Receives Firebase Cloud Messaging messages and passes those from the configured sender to
 * BrirotoFCM. register fetches an FCM token on the library thread pool and hands it to
 * FCM.handleNewToken. It reuses the default FirebaseApp when its sender id matches, or otherwise
 * builds a named app from an application id in the manifest metadata.
 */
package com.briroto.android.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.briroto.android.hal.FCM;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.hal.BrirotoThreadPool;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.Debug;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMListenerService extends FirebaseMessagingService
{
    /**
     * Manifest meta-data key holding the application id used when the default Firebase app cannot
     * be reused.
     */
    private static final String FCM_METADATA_KEY = "briroto_fcm_application_id";
    /**
     * Name of the separately initialised Firebase app, which keeps it apart from the default app.
     */
    private static final String FIREBASE_APP_NAME = "brirotoPush";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (BrirotoFCM.isBrirotoMessage(message)) {
            BrirotoFCM.handleMessage(this, message);
        }
    }

    public static void register() {
        // Does nothing when no BrirotoService instance exists.
        if (BrirotoService._briroto != null) {
            // The context is taken on the calling thread before the work is submitted.
            final Context context = BrirotoService._briroto.getContextHolder().getContext();
            // Runs asynchronously on the thread pool.
            BrirotoThreadPool.instance().submit(new Runnable() {
                @Override
                public void run() {
                    FirebaseOptions firebaseFCMOptions = null;
                    FirebaseApp firebaseApp = null;
                    try {
                        // Retrieve existing instance
                        firebaseApp = FirebaseApp.getInstance();
                        // Firebase app has to belong to the expected sender
                        if (firebaseApp != null) {
                            FirebaseOptions firebaseOptions = firebaseApp.getOptions();
                            if (firebaseOptions == null ||
                                    !Helpers.safeEquals("YOUR_FCM_SENDER_ID", firebaseOptions.getGcmSenderId())) {
                                // A default app belonging to another sender is not used.
                                firebaseApp = null;
                            } else {
                                firebaseFCMOptions = firebaseOptions;
                            }
                        }
                    } catch (Exception e) {}
                    if (firebaseFCMOptions == null) {
                        // Construct Firebase options manually
                        String applicationId = getApplicationIdFromManifest(context);
                        if (applicationId == null) {
                            // Without an application id no options can be built, so registration
                            // stops silently.
                            return;
                        }
                        firebaseFCMOptions = new FirebaseOptions.Builder()
                                .setApplicationId(applicationId)
                                .setGcmSenderId("YOUR_FCM_SENDER_ID")
                                .setProjectId("YOUR_FCM_PROJECT_ID")
                                .setApiKey(FCM.API_KEY)
                                .build();
                        try {
                            // initializeApp throws if an app with this name already exists, e.g.
                            // on a second register call; the error is ignored and the existing
                            // named app is fetched on the next line.
                            FirebaseApp.initializeApp(context, firebaseFCMOptions, FIREBASE_APP_NAME);
                        } catch (Throwable e) {}
                        firebaseApp = FirebaseApp.getInstance(FIREBASE_APP_NAME);
                    }
                    try {
                        // The token request completes asynchronously; a successful result goes to
                        // FCM.handleNewToken and a failure is logged.
                        firebaseApp.get(FirebaseMessaging.class).getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (task.isSuccessful()) {
                                    FCM.handleNewToken(task.getResult());
                                } else {
                                    Debug.log(5, task.getException().getMessage());
                                }
                            }
                        });
                    } catch (Throwable e) {
                        Debug.log(4, "Querying Firebase Token failed");
                    }
                }
            });
        }
    }

    /**
     * Returns null when the package is not found, the metadata bundle is absent or the key is
     * missing.
     */
    private static String getApplicationIdFromManifest(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData.getString(FCM_METADATA_KEY);
            }
        } catch (PackageManager.NameNotFoundException e) {}
        return null;
    }
}
