/*
 * Wraps Android platform classes, methods, fields and constants that are reached only by
 * reflection, so callers can use them without a compile-time or load-time dependency on a given
 * API level. Each nested class keeps its own static Class, Method, Field or Constructor handles
 * plus a ms_fLoaded flag, and every public entry point first calls that class's Load, which does
 * the lookups once and then leaves the handles as they are. A handle that was not found stays
 * null, and calls through it fall back to a default return value, an older platform path, or doing
 * nothing; errors from invocation go to Debug.ex and are not thrown to the caller. Some classes
 * build on others: the NFC message wrapper needs the record wrapper's array type, the calendar
 * instance, attendee and alert wrappers derive URIs from _CalendarContract, and _Activity hands
 * the action bar it fetches to _ActionBar.
 */
package com.briroto.android.hal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.briroto.android.lib.Debug;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Reflection based access to Android platform APIs that may not be available on every device.
 */
public class Reflection
{
    /**
     * Application-side form of the platform callback that supplies a message to push; the event
     * and the returned message are typed Object because the NFC types are only reached through
     * reflection. The proxy built in _NfcAdapter.setNdefPushMessageCallback forwards the platform
     * call here, and whatever this returns goes back to the platform as the message.
     */
    public interface _CreateNdefMessageCallback
    {
        public Object createNdefMessage(Object event);
    }

    /**
     * Application-side form of the push-complete callback; the event arrives as Object, forwarded
     * by the proxy that _NfcAdapter.setOnNdefPushCompleteCallback registers.
     */
    public interface _OnNdefPushCompleteCallback
    {
        public void onNdefPushComplete(Object event);
    }

    /**
     * Reaches the UI mode system service by reflection; all methods share the handles below, which
     * Load fills on first use.
     */
    public static class _UiModeManager
    {
        /**
         * Runs its lookups only on the first call, because ms_fLoaded is set before any lookup; a
         * failure is never retried, so dependent methods stay no-ops for the life of the process.
         * The context passed on that first call is the only one used to fetch the service.
         */
        public static void Load(Context context)
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;

                try
                {
                    ms_oClass = Class.forName("android.app.UiModeManager");
                    // If either the class or the service is missing, the block below is skipped
                    // and every method handle stays null.
                    ms_oUIModeManager = context.getSystemService("uimode");
                }
                catch (final Throwable ignore) {}
                if ((null != ms_oUIModeManager) && (null != ms_oClass))
                {
                    try
                    {
                        // All five lookups share one try, so the first one that fails leaves
                        // itself and every later handle in this block null; for example, if
                        // enableCarMode were missing, getNightMode and setNightMode would not be
                        // set either.
                        ms_oMethod_getCurrentModeType = ms_oClass.getMethod("getCurrentModeType", (Class[])null);
                        ms_oMethod_disableCarMode = ms_oClass.getMethod("disableCarMode", Integer.TYPE);
                        ms_oMethod_enableCarMode = ms_oClass.getMethod("enableCarMode", Integer.TYPE);
                        ms_oMethod_getNightMode = ms_oClass.getMethod("getNightMode", (Class[])null);
                        ms_oMethod_setNightMode = ms_oClass.getMethod("setNightMode", Integer.TYPE);
                    }
                    catch (final Throwable ex)
                    {
                        Debug.ex(ex, false);
                    }
                }
            }
        }

        /**
         * Does nothing when the service or method was not found; flags is autoboxed for the
         * reflective call and passed unchanged.
         */
        public static void disableCarMode(Context context, int flags)
        {
            Load(context);

            if ((null != ms_oUIModeManager) && (null != ms_oMethod_disableCarMode))
            {
                try
                {
                    ms_oMethod_disableCarMode.invoke(ms_oUIModeManager, flags);
                }
                catch (final Throwable ex)
                {
                    Debug.ex(ex, false);
                }
            }
        }

        /**
         * Same shape as disableCarMode: a no-op when unavailable, with errors reported through
         * Debug.ex rather than thrown.
         */
        public static void enableCarMode(Context context, int flags)
        {
            Load(context);

            if ((null != ms_oUIModeManager) && (null != ms_oMethod_enableCarMode))
            {
                try
                {
                    ms_oMethod_enableCarMode.invoke(ms_oUIModeManager, flags);
                }
                catch (final Throwable ex)
                {
                    Debug.ex(ex, false);
                }
            }
        }

        /**
         * Returns 0 when the service or method is missing or the call throws, so a caller cannot
         * tell an unavailable service from a real result of 0.
         */
        public static int getCurrentModeType(Context context)
        {
            Load(context);

            int nRtn = 0;
            if ((null != ms_oUIModeManager) && (null != ms_oMethod_getCurrentModeType))
            {
                try
                {
                    nRtn = (Integer)ms_oMethod_getCurrentModeType.invoke(ms_oUIModeManager, (Object[])null);
                }
                catch (final Throwable ex)
                {
                    Debug.ex(ex, false);
                }
            }
            return nRtn;
        }

        /**
         * Falls back to 1 rather than 0 when the lookup or call fails, unlike getCurrentModeType.
         */
        public static int getNightMode(Context context)
        {
            Load(context);

            int nRtn = 1;
            if ((null != ms_oUIModeManager) && (null != ms_oMethod_getNightMode))
            {
                try
                {
                    nRtn = (Integer)ms_oMethod_getNightMode.invoke(ms_oUIModeManager, (Object[])null);
                }
                catch (final Throwable ex)
                {
                    Debug.ex(ex, false);
                }
            }
            return nRtn;
        }

        /**
         * No-op when unavailable; mode is passed through unchanged.
         */
        public static void setNightMode(Context context, int mode)
        {
            Load(context);

            if ((null != ms_oUIModeManager) && (null != ms_oMethod_setNightMode))
            {
                try
                {
                    ms_oMethod_setNightMode.invoke(ms_oUIModeManager, mode);
                }
                catch (final Throwable ex)
                {
                    Debug.ex(ex, false);
                }
            }
        }

        /**
         * Becomes true on the first Load call whatever its outcome; the handles below are written
         * only during that call.
         */
        private static boolean  ms_fLoaded;
        private static Class<?> ms_oClass;
        private static Method   ms_oMethod_disableCarMode;
        private static Method   ms_oMethod_enableCarMode;
        private static Method   ms_oMethod_getCurrentModeType;
        private static Method   ms_oMethod_getNightMode;
        private static Method   ms_oMethod_setNightMode;
        private static Object   ms_oUIModeManager;
    }

    /**
     * NDEF record access through reflection; _NdefMessage relies on createArray here to learn the
     * array type its constructor takes.
     */
    public static class _NdefRecord
    {
        /**
         * Chooses the public constructor whose parameters are exactly (short, byte[], byte[],
         * byte[]) by scanning, then looks up the static application-record factory and the payload
         * getter. All of this shares one try, so a failure stops the remaining lookups and leaves
         * those handles null.
         */
        public static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;

                try
                {
                    ms_oClass_NdefRecord = Class.forName("android.nfc.NdefRecord");
                    Constructor<?>[] oConstructors = ms_oClass_NdefRecord.getConstructors();
                    for (Constructor<?> oConstructor : oConstructors)
                    {
                        Class<?>[] oParameterTypes = oConstructor.getParameterTypes();
                        if ((null != oParameterTypes)
                            && (4 == oParameterTypes.length)
                            && (Short.TYPE.equals(oParameterTypes[0]))
                            && (byte[].class.equals(oParameterTypes[1]))
                            && (byte[].class.equals(oParameterTypes[2]))
                            && (byte[].class.equals(oParameterTypes[3])))
                        {
                            ms_oConstructor_NdefRecord = oConstructor;
                            break;
                        }
                    }
                    ms_oMethod_createApplicationRecord = ms_oClass_NdefRecord.getMethod("createApplicationRecord", new Class[] { String.class });
                    ms_oMethod_getPayload = ms_oClass_NdefRecord.getMethod("getPayload", (Class[])null);
                }
                catch (final Throwable ignore)
                {
                    Debug.log(5, "Failure locating NfcRecord via reflection");
                }
            }
        }

        /**
         * Returns null when no matching constructor was found or construction throws; tnf is boxed
         * to Short and unboxed again by the reflective call to fit the short parameter.
         */
        public static Object createInstance(short tnf, byte[] rgType, byte[] rgId, byte[] payload)
        {
            Reflection._NdefRecord.Load();

            Object oRtn = null;
            if (null != ms_oConstructor_NdefRecord)
            {
                try
                {
                    oRtn = ms_oConstructor_NdefRecord.newInstance(tnf, rgType, rgId, payload);
                }
                catch (final Throwable ex)
                {
                    Debug.ex(ex, false);
                }
            }
            return oRtn;
        }

        /**
         * The factory is static, so the invoke target is null; returns null when the lookup failed
         * or the call throws.
         */
        public static Object createApplicationRecord(String id)
        {
            Reflection._NdefRecord.Load();

            Object oRtn = null;
            if (null != ms_oMethod_createApplicationRecord)
            {
                try
                {
                    oRtn = ms_oMethod_createApplicationRecord.invoke(null, id);
                }
                catch (final Throwable ex)
                {
                    Debug.ex(ex, false);
                }
            }
            return oRtn;
        }

        /**
         * Builds an array whose component type is the platform record class, so it can be handed
         * to the message constructor; createArray(2), for example, gives a two-element array
         * holding nulls. Returns null when the payload getter was not found, which includes every
         * case where the class itself was not found.
         */
        public static Object createArray(int size)
        {
            Reflection._NdefRecord.Load();

            Object oRtn = null;
            if (null != ms_oMethod_getPayload)
            {
                oRtn = Array.newInstance(ms_oClass_NdefRecord, size);
            }
            return oRtn;
        }

        /**
         * Returns null when the getter is missing or the call throws, for example when record is
         * not an instance of the platform record class.
         */
        public static byte[] getPayload(Object record)
        {
            Reflection._NdefRecord.Load();

            byte[] msg = null;
            if (null != ms_oMethod_getPayload)
            {
                try
                {
                    msg = (byte[])ms_oMethod_getPayload.invoke(record, (Object[])null);
                }
                catch (final Throwable ex)
                {
                    Debug.ex(ex, false);
                }
            }
            return msg;
        }

        /**
         * Written only by Load; the class handle is also used by createArray.
         */
        private static boolean          ms_fLoaded;
        private static Class<?>         ms_oClass_NdefRecord;
        private static Constructor<?>   ms_oConstructor_NdefRecord;
        private static Method           ms_oMethod_createApplicationRecord;
        private static Method           ms_oMethod_getPayload;
    }

    /**
     * NDEF message access through reflection; constructing a message needs the record array type
     * from _NdefRecord.
     */
    public static class _NdefMessage
    {
        /**
         * The wanted constructor takes a single parameter of the record-array type, whose Class
         * comes from an empty array made by _NdefRecord.createArray, so _NdefRecord is loaded
         * first. Any failure in this try leaves the constructor and getRecords handles null.
         */
        public static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;

                try
                {
                    ms_oClass_NdefMessage = Class.forName("android.nfc.NdefMessage");
                    final Class<?> oClass_NdefRecord = _NdefRecord.createArray(0).getClass();
                    Constructor<?>[] oConstructors = ms_oClass_NdefMessage.getConstructors();
                    for (Constructor<?> oConstructor : oConstructors)
                    {
                        Class<?>[] oParameterTypes = oConstructor.getParameterTypes();
                        if ((null != oParameterTypes)
                            && (1 == oParameterTypes.length)
                            && (oClass_NdefRecord.equals(oParameterTypes[0])))
                        {
                            ms_oConstructor_NdefMessage = oConstructor;
                            break;
                        }
                    }
                    ms_oMethod_getRecords = ms_oClass_NdefMessage.getMethod("getRecords", (Class[])null);
                }
                catch (final Throwable ignore)
                {
                    Debug.log(5, "Failure locating NfcMessage via reflection");
                }
            }
        }

        /**
         * records should be an array from _NdefRecord.createArray; because it is typed Object, the
         * varargs newInstance call wraps it as the one argument instead of spreading its elements.
         * Returns null when the constructor is unknown or construction fails.
         */
        public static Object createInstance(Object records)
        {
            Reflection._NdefMessage.Load();

            Object oRtn = null;
            if (null != ms_oConstructor_NdefMessage)
            {
                try
                {
                    oRtn = ms_oConstructor_NdefMessage.newInstance(records);
                }
                catch (final Throwable ex)
                {
                    Debug.ex(ex, false);
                }
            }
            return oRtn;
        }

        /**
         * Returns the record array as an Object, or null on failure; each element can be read with
         * _NdefRecord.getPayload.
         */
        public static Object getRecords(Object message)
        {
            Reflection._NdefMessage.Load();

            Object records = null;
            if (null != ms_oMethod_getRecords)
            {
                try
                {
                    records = ms_oMethod_getRecords.invoke(message, (Object[])null);
                }
                catch (final Throwable ex)
                {
                    Debug.ex(ex, false);
                }
            }
            return records;
        }

        private static boolean          ms_fLoaded;
        private static Class<?>         ms_oClass_NdefMessage;
        private static Constructor<?>   ms_oConstructor_NdefMessage;
        private static Method           ms_oMethod_getRecords;
    }

    /**
     * Holds only the event Class, which _NfcAdapter needs to find callback methods that take an
     * event parameter.
     */
    public static class _NfcEvent
    {
        public static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;

                try
                {
                    ms_oClass_NfcEvent = Class.forName("android.nfc.NfcEvent");
                }
                catch (final Throwable ignore)
                {
                    Debug.log(5, "Failure locating NfcEvent via reflection");
                }
            }
        }

        private static boolean  ms_fLoaded;
        private static Class<?> ms_oClass_NfcEvent;
    }

    /**
     * NFC adapter access. Load resolves the two callback interfaces and their methods and then the
     * adapter class; the setters wrap application callbacks in dynamic proxies that implement
     * those platform interfaces.
     */
    public static class _NfcAdapter
    {
        /**
         * Depends on _NfcEvent: without the event class nothing is attempted and every handle
         * stays null. Inside the try the lookups run in order, so a missing callback interface
         * also leaves the adapter class and all its method handles unset.
         */
        public static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;

                // Load the event interface
                Reflection._NfcEvent.Load();
                if (null != Reflection._NfcEvent.ms_oClass_NfcEvent)
                {
                    try
                    {
                        // Set up the interfaces
                        ms_oInterface_CreateNdefMessageCallback = Class.forName("android.nfc.NfcAdapter$CreateNdefMessageCallback");
                        // Kept so the proxy handler can compare the Method it receives with this
                        // one to recognise the callback call.
                        ms_oMethod_createNdefMessage = ms_oInterface_CreateNdefMessageCallback.getMethod("createNdefMessage", new Class[] { Reflection._NfcEvent.ms_oClass_NfcEvent });

                        ms_oInterface_OnNdefPushCompleteCallback = Class.forName("android.nfc.NfcAdapter$OnNdefPushCompleteCallback");
                        ms_oMethod_onNdefPushComplete = ms_oInterface_OnNdefPushCompleteCallback.getMethod("onNdefPushComplete", new Class[] { Reflection._NfcEvent.ms_oClass_NfcEvent });

                        // Set up the adapter class
                        ms_oClass_NfcAdapter = Class.forName("android.nfc.NfcAdapter");
                        // getDefaultAdapter is looked up in its static form that takes a Context.
                        ms_oMethod_getDefaultAdapter = ms_oClass_NfcAdapter.getMethod("getDefaultAdapter", new Class[] { Context.class });
                        ms_oMethod_setNdefPushMessageCallback = ms_oClass_NfcAdapter.getMethod("setNdefPushMessageCallback", new Class[] { ms_oInterface_CreateNdefMessageCallback, Activity.class, Activity[].class });
                        ms_oMethod_setOnNdefPushCompleteCallback = ms_oClass_NfcAdapter.getMethod("setOnNdefPushCompleteCallback", new Class[] { ms_oInterface_OnNdefPushCompleteCallback, Activity.class, Activity[].class });
                    }
                    catch (final Throwable ignore)
                    {
                        Debug.log(5, "Failure locating NfcAdapter via reflection");
                    }
                }
            }
        }

        /**
         * Returns null when the lookup failed or the call throws; the result is opaque and is
         * meant to be passed back as the adapter argument of the setters below.
         */
        public static Object getDefaultAdapter(Context context)
        {
            Reflection._NfcAdapter.Load();

            Object oRtn = null;
            if (null != ms_oMethod_getDefaultAdapter)
            {
                try
                {
                    oRtn = ms_oMethod_getDefaultAdapter.invoke(null, context);
                }
                catch (final Throwable ex)
                {
                    Debug.ex(ex, false);
                }
            }
            return oRtn;
        }

        /**
         * Builds a proxy that implements the platform interface, with
         * CreateNdefMessageCallbackProxy as its handler, and registers it on adapter. activities
         * is already an Activity[], so it travels as one reflective argument that fits the varargs
         * parameter. Nothing happens when the interface or setter was not found.
         */
        public static void setNdefPushMessageCallback(Object adapter, final _CreateNdefMessageCallback callback, Activity activity, Activity ... activities)
        {
            Reflection._NfcAdapter.Load();

            if ((null != ms_oInterface_CreateNdefMessageCallback)
                && (null != ms_oMethod_setNdefPushMessageCallback))
            {
                try
                {
                    ms_oMethod_setNdefPushMessageCallback.invoke(
                        adapter,
                        Proxy.newProxyInstance(
                            ms_oInterface_CreateNdefMessageCallback.getClassLoader(),
                            new Class[] { ms_oInterface_CreateNdefMessageCallback },
                            new CreateNdefMessageCallbackProxy(callback)),
                        activity,
                        activities);
                }
                catch (final Throwable ex)
                {
                    Debug.ex(ex, false);
                }
            }
        }

        /**
         * Same pattern as setNdefPushMessageCallback, for the push-complete interface and
         * OnNdefPushCompleteCallbackProxy.
         */
        public static void setOnNdefPushCompleteCallback(Object adapter, final _OnNdefPushCompleteCallback callback, Activity activity, Activity ... activities)
        {
            Reflection._NfcAdapter.Load();

            if ((null != ms_oInterface_OnNdefPushCompleteCallback)
                && (null != ms_oMethod_setOnNdefPushCompleteCallback))
            {
                try
                {
                    ms_oMethod_setOnNdefPushCompleteCallback.invoke(
                        adapter,
                        Proxy.newProxyInstance(
                            ms_oInterface_OnNdefPushCompleteCallback.getClassLoader(),
                            new Class[] { ms_oInterface_OnNdefPushCompleteCallback },
                            new OnNdefPushCompleteCallbackProxy(callback)),
                        activity,
                        activities);
                }
                catch (final Throwable ex)
                {
                    Debug.ex(ex, false);
                }
            }
        }

        /**
         * Invocation handler behind the create-message proxy; it holds the application callback it
         * forwards to.
         */
        private static class CreateNdefMessageCallbackProxy implements InvocationHandler
        {
            private _CreateNdefMessageCallback m_oCreateNdefMessageCallback;

            public CreateNdefMessageCallbackProxy(final _CreateNdefMessageCallback callback)
            {
                m_oCreateNdefMessageCallback = callback;
            }

            /**
             * Sends createNdefMessage to the application callback with args[0], the platform
             * event, unchanged; any other method, such as one declared on Object, is invoked
             * reflectively on the callback object itself. Any exception, including one raised by
             * the callback, is reported and null is returned instead of being propagated to the
             * platform.
             */
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                Object oRtn = null;

                try
                {
                    if (method.equals(ms_oMethod_createNdefMessage))
                    {
                        oRtn = m_oCreateNdefMessageCallback.createNdefMessage(args[0]);
                    }
                    else
                    {
                        oRtn = method.invoke(m_oCreateNdefMessageCallback, args);
                    }
                }
                catch (final Throwable ex)
                {
                    Debug.ex(ex, false);
                }

                return oRtn;
            }
        }

        /**
         * Invocation handler behind the push-complete proxy, routing calls the same way as
         * CreateNdefMessageCallbackProxy.
         */
        private static class OnNdefPushCompleteCallbackProxy implements InvocationHandler
        {
            private _OnNdefPushCompleteCallback m_oOnNdefPushCompleteCallback;

            public OnNdefPushCompleteCallbackProxy(final _OnNdefPushCompleteCallback callback)
            {
                m_oOnNdefPushCompleteCallback = callback;
            }

            /**
             * The matched callback returns nothing, so oRtn stays null on that branch; exceptions
             * are reported and swallowed.
             */
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                Object oRtn = null;

                try
                {
                    if (method.equals(ms_oMethod_onNdefPushComplete))
                    {
                        m_oOnNdefPushCompleteCallback.onNdefPushComplete(args[0]);
                    }
                    else
                    {
                        oRtn = method.invoke(m_oOnNdefPushCompleteCallback, args);
                    }
                }
                catch (final Throwable ex)
                {
                    Debug.ex(ex, false);
                }

                return oRtn;
            }
        }

        /**
         * Set only by Load; the two proxy handlers read ms_oMethod_createNdefMessage and
         * ms_oMethod_onNdefPushComplete to match incoming calls.
         */
        private static boolean  ms_fLoaded;
        private static Class<?> ms_oClass_NfcAdapter;
        private static Class<?> ms_oInterface_CreateNdefMessageCallback;
        private static Class<?> ms_oInterface_OnNdefPushCompleteCallback;
        private static Method   ms_oMethod_createNdefMessage;
        private static Method   ms_oMethod_getDefaultAdapter;
        private static Method   ms_oMethod_onNdefPushComplete;
        private static Method   ms_oMethod_setNdefPushMessageCallback;
        private static Method   ms_oMethod_setOnNdefPushCompleteCallback;
    }

    /**
     * SMS sending through whichever SmsManager class this platform offers.
     */
    public static class _SmsManager
    {
        /**
         * Tries android.telephony.SmsManager first and the older gsm package only if that fails,
         * then looks up the three methods in one try. The return value is recomputed on every
         * call, including calls after the first load, and is true only when all three handles were
         * found.
         */
        public static boolean Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;

                try
                {
                    ms_oClass_SmsManager = Class.forName("android.telephony.SmsManager");
                }
                catch (Throwable ignore) {}
                if (ms_oClass_SmsManager == null)
                {
                    try
                    {
                        ms_oClass_SmsManager = Class.forName("android.telephony.gsm.SmsManager");
                    }
                    catch (Throwable e)
                    {
                        Debug.ex(e, false);
                    }
                }

                if (ms_oClass_SmsManager != null)
                {
                    Debug.log(1, "Using " + ms_oClass_SmsManager + " to send SMS");
                    try
                    {
                        ms_oMethod_getDefault = ms_oClass_SmsManager.getMethod("getDefault", (Class<?>[])null);
                        ms_oMethod_divideMessage = ms_oClass_SmsManager.getMethod("divideMessage", new Class<?>[] { String.class });
                        ms_oMethod_sendMultipartTextMessage = ms_oClass_SmsManager.getMethod("sendMultipartTextMessage", new Class<?>[] { String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class });
                    }
                    catch (Throwable e)
                    {
                        Debug.ex(e, false);
                    }
                }
            }

            // Example: if sendMultipartTextMessage was not found, the result is false even though
            // getDefault and divideMessage are set.
            boolean fLoaded = (ms_oMethod_getDefault != null);
            fLoaded = fLoaded && (ms_oMethod_divideMessage != null);
            fLoaded = fLoaded && (ms_oMethod_sendMultipartTextMessage != null);

            return fLoaded;
        }

        /**
         * manager should be the object from getDefault. Returns null when the method is missing or
         * throws; the cast to ArrayList<String> is unchecked.
         */
        public static ArrayList<String> divideMessage(Object manager, String text)
        {
            Load();
            ArrayList<String> oRtn = null;
            if (null != ms_oMethod_divideMessage)
            {
                try
                {
                    oRtn = (ArrayList<String>)ms_oMethod_divideMessage.invoke(manager, new Object[] { text });
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
            return oRtn;
        }

        /**
         * Static factory, so the invoke target is null; returns null when unavailable.
         */
        public static Object getDefault()
        {
            Load();
            Object oRtn = null;
            if (null != ms_oMethod_getDefault)
            {
                try
                {
                    oRtn = ms_oMethod_getDefault.invoke(null, (Object[])null);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
            return oRtn;
        }

        /**
         * Sends the parts produced by divideMessage to destinationAddress, passing scAddress and
         * both intent lists through as given. Failures are reported through Debug.ex, not thrown,
         * so the caller gets no error back when sending does not happen.
         */
        public static void sendMultipartTextMessage(
            Object manager,
            String destinationAddress,
            String scAddress,
            ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents,
            ArrayList<PendingIntent> deliveryIntents)
        {
            Load();

            if (null != ms_oMethod_sendMultipartTextMessage)
            {
                try
                {
                    ms_oMethod_sendMultipartTextMessage.invoke(
                        manager,
                        new Object[] {
                        destinationAddress,
                        scAddress,
                        parts,
                        sentIntents,
                        deliveryIntents});
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }

        /**
         * Filled by the first Load call; later calls only re-read the method handles to compute
         * their result.
         */
        private static boolean  ms_fLoaded;
        private static Class<?> ms_oClass_SmsManager;
        private static Method   ms_oMethod_getDefault;
        private static Method   ms_oMethod_divideMessage;
        private static Method   ms_oMethod_sendMultipartTextMessage;
    }

    /**
     * SMS reading through whichever SmsMessage class exists, with the same two-package fallback as
     * _SmsManager.
     */
    public static class _SmsMessage
    {
        /**
         * Looks up the PDU factory and three getters in one try, so the first failure leaves
         * itself and the later handles null.
         */
        public static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;

                try
                {
                    ms_oClass_SmsMessage = Class.forName("android.telephony.SmsMessage");
                }
                catch (Throwable ignore) {}
                if (ms_oClass_SmsMessage == null)
                {
                    try
                    {
                        ms_oClass_SmsMessage = Class.forName("android.telephony.gsm.SmsMessage");
                    }
                    catch (Throwable e)
                    {
                        Debug.ex(e, false);
                    }
                }
                if (ms_oClass_SmsMessage != null)
                {
                    Debug.log(1, "Using " + ms_oClass_SmsMessage + " to read SMS");
                    try
                    {
                        ms_oMethod_createFromPdu = ms_oClass_SmsMessage.getMethod("createFromPdu", new Class<?>[] { byte[].class });
                        ms_oMethod_getTimestampMillis = ms_oClass_SmsMessage.getMethod("getTimestampMillis", (Class<?>[])null);
                        ms_oMethod_getDisplayMessageBody = ms_oClass_SmsMessage.getMethod("getDisplayMessageBody", (Class<?>[])null);
                        ms_oMethod_getDisplayOriginatingAddress = ms_oClass_SmsMessage.getMethod("getDisplayOriginatingAddress", (Class<?>[])null);
                    }
                    catch (Throwable e)
                    {
                        Debug.ex(e, false);
                    }
                }
            }
        }

        /**
         * Static factory invoked with a null target; pdu is wrapped in an Object[] so the byte
         * array is the single argument rather than being spread. Returns null on failure.
         */
        public static Object createFromPdu(byte[] pdu)
        {
            Load();
            Object oRtn = null;
            if (null != ms_oMethod_createFromPdu)
            {
                try
                {
                    oRtn = ms_oMethod_createFromPdu.invoke(null, new Object[] { pdu });
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
            return oRtn;
        }

        /**
         * Returns null when the getter is missing or the call throws.
         */
        public static String getDisplayMessageBody(Object message)
        {
            Load();
            String oRtn = null;
            if (null != ms_oMethod_getDisplayMessageBody)
            {
                try
                {
                    oRtn = (String)ms_oMethod_getDisplayMessageBody.invoke(message, (Object[])null);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
            return oRtn;
        }

        /**
         * Returns null when the getter is missing or the call throws.
         */
        public static String getDisplayOriginatingAddress(Object message)
        {
            Load();
            String oRtn = null;
            if (null != ms_oMethod_getDisplayOriginatingAddress)
            {
                try
                {
                    oRtn = (String)ms_oMethod_getDisplayOriginatingAddress.invoke(message, (Object[])null);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
            return oRtn;
        }

        /**
         * Returns 0 when the getter is missing or the call fails; the boxed Long result is unboxed
         * explicitly.
         */
        public static long getTimestampMillis(Object message)
        {
            Load();
            long nRtn = 0;
            if (null != ms_oMethod_getTimestampMillis)
            {
                try
                {
                    Long oLongRtn = (Long)ms_oMethod_getTimestampMillis.invoke(message, (Object[])null);
                    nRtn = oLongRtn.longValue();
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
            return nRtn;
        }

        private static boolean  ms_fLoaded;
        private static Class<?> ms_oClass_SmsMessage;
        private static Method   ms_oMethod_createFromPdu;
        private static Method   ms_oMethod_getDisplayMessageBody;
        private static Method   ms_oMethod_getDisplayOriginatingAddress;
        private static Method   ms_oMethod_getTimestampMillis;
    }

    /**
     * Contacts provider access through reflection; Load is private and run by each public method.
     */
    public static class _Contacts
    {
        /**
         * Returns null when the contract class or its field could not be read.
         */
        public static Uri CONTENT_URI()
        {
            Load();
            return ms_CONTENT_URI;
        }

        /**
         * Each lookup has its own try, so a missing member leaves only its own handle null. The
         * two-argument photo method is looked up only when the three-argument one is absent, so at
         * most one of the two handles is ever set.
         */
        private static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;

                try { ms_oClass_Contacts = Class.forName("android.provider.ContactsContract$Contacts"); } catch (final Throwable ignore) {}
                if (null != ms_oClass_Contacts)
                {
                    try { ms_CONTENT_URI = (Uri)ms_oClass_Contacts.getField("CONTENT_URI").get(null); } catch (final Throwable ignore) {}
                    try { ms_oMethod_openContactPhotoInputStream14 = ms_oClass_Contacts.getMethod("openContactPhotoInputStream", ContentResolver.class, Uri.class, Boolean.TYPE); } catch (final Throwable ignore) {}
                    if (null == ms_oMethod_openContactPhotoInputStream14)
                    {
                        try { ms_oMethod_openContactPhotoInputStream5 = ms_oClass_Contacts.getMethod("openContactPhotoInputStream", ContentResolver.class, Uri.class); } catch (final Throwable ignore) {}
                    }
                }
            }
        }

        /**
         * Uses the three-argument form when present, otherwise the two-argument form, which has no
         * way to pass preferHighres. Returns null when neither exists or the call throws; any
         * stream returned belongs to the caller to close.
         */
        public static InputStream openContactPhotoInputStream(ContentResolver cr, Uri contactUri, boolean preferHighres)
        {
            Load();

            InputStream oRtn = null;

            if (null != ms_oMethod_openContactPhotoInputStream14)
            {
                try
                {
                    oRtn = (InputStream)ms_oMethod_openContactPhotoInputStream14.invoke(null, cr, contactUri, preferHighres);
                }
                catch (final Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }
            else if (null != ms_oMethod_openContactPhotoInputStream5)
            {
                try
                {
                    oRtn = (InputStream)ms_oMethod_openContactPhotoInputStream5.invoke(null, cr, contactUri);
                }
                catch (final Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }

            return oRtn;
        }

        private static boolean  ms_fLoaded;
        private static Class<?> ms_oClass_Contacts;
        private static Uri      ms_CONTENT_URI;
        private static Method   ms_oMethod_openContactPhotoInputStream14;
        private static Method   ms_oMethod_openContactPhotoInputStream5;
    }

    /**
     * Static accessor class for android.provider.CalendarContract, which is looked up via reflection
     * and falls back to the older calendar provider URIs when it is not available.
     */
    public static class _CalendarContract
    {
        /**
         * Returns the URI found by Load, which may be the contract constant or a provider URI that
         * answered a probe query; null if none was found.
         */
        public static Uri CONTENT_URI(ContentResolver cr)
        {
            Load(cr);
            return ms_CONTENT_URI;
        }

        /**
         * Queries the calendars path under the content URI for the account-name column and
         * collects the distinct non-empty values, compared case-insensitively. Example: rows
         * "Work", "work", "" and "Home" give [Work, Home]. The list is empty when the URI or
         * column name is unknown or the query returns null.
         */
        public static ArrayList<String> GetAccountNames(ContentResolver cr)
        {
            ArrayList<String> lstRtn = new ArrayList<String>();

            // Grab list of available account names, if any
            Load(cr);
            if ((null != ms_CONTENT_URI) && (!Helpers.isEmpty(ms_ACCOUNT_NAME)))
            {
                Cursor c = cr.query(Uri.withAppendedPath(ms_CONTENT_URI, "calendars"), new String[] { ms_ACCOUNT_NAME }, null, null, null);
                if (null != c)
                {
                    // moveToFirst is false for an empty cursor, so an empty result reads no rows.
                    boolean fNext = c.moveToFirst();
                    while (fNext)
                    {
                        String accountName = c.getString(0);
                        if (!Helpers.isEmpty(accountName))
                        {
                            boolean fFound = false;
                            // A linear scan that keeps the first spelling seen of each name.
                            Iterator<String> oIter = lstRtn.iterator();
                            while (oIter.hasNext())
                            {
                                if (oIter.next().equalsIgnoreCase(accountName))
                                {
                                    fFound = true;
                                    break;
                                }
                            }
                            if (!fFound)
                            {
                                lstRtn.add(accountName);
                            }
                        }
                        fNext = c.moveToNext();
                    }
                    c.close();
                }
            }

            return lstRtn;
        }

        /**
         * Runs once per process. It first reads the contract's CONTENT_URI and ACCOUNT_NAME
         * constants; if either is missing it probes provider URIs with a query and takes the
         * account column name from the columns that come back. The resolver passed on that first
         * call is the only one used for probing.
         */
        private static void Load(ContentResolver cr)
        {
            // Must find the content URI before we can use it
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;

                try { ms_oClass = Class.forName("android.provider.CalendarContract"); } catch (final Throwable ignore) {}
                if (null != ms_oClass)
                {
                    try { ms_CONTENT_URI = (Uri)ms_oClass.getField("CONTENT_URI").get(null); } catch (final Throwable ignore) {}
                    try { ms_ACCOUNT_NAME = (String)ms_oClass.getField("ACCOUNT_NAME").get(null); } catch (final Throwable ignore) {}
                }

                // Entered when the constant URI or the account column name is missing; the probe
                // fills in only what is still unset.
                if ((null == ms_CONTENT_URI) || (Helpers.isEmpty(ms_ACCOUNT_NAME)))
                {
                    // SDK >= 8 ? Use new URI names
                    boolean fLatest = (Helpers.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO);
                    Uri oOldUri = Uri.parse("content://calendar");
                    Uri oNewUri = Uri.parse("content://com.android.calendar");
                    Uri oFirstUri = (fLatest ? oNewUri : oOldUri);
                    Uri oSecondUri = (fLatest ? oOldUri : oNewUri);
                    // When CONTENT_URI came from the contract but ACCOUNT_NAME did not, the array
                    // is [that URI, null] and only that URI is probed, just for its columns;
                    // otherwise both authorities are tried in the order chosen above.
                    Uri[] ary = new Uri[] {
                        (null != ms_CONTENT_URI) ? ms_CONTENT_URI : oFirstUri,
                        (null != ms_CONTENT_URI) ? null : oSecondUri };
                    for (int i = 0; i < ary.length; ++i)
                    {
                        if (null != ary[i])
                        {
                            try
                            {
                                // A null projection asks for every column, which is what lets the
                                // column names be scanned; a query that throws is reported and the
                                // next URI is tried.
                                Cursor c = cr.query(Uri.withAppendedPath(ary[i], "calendars"), null, null, null, null);
                                if (null != c)
                                {
                                    // The first URI whose query returns a cursor becomes the
                                    // content URI.
                                    if (null == ms_CONTENT_URI)
                                    {
                                        ms_CONTENT_URI = ary[i];
                                    }
                                    if (Helpers.isEmpty(ms_ACCOUNT_NAME))
                                    {
                                        int nCols = c.getColumnCount();
                                        // Example: columns [_id, _sync_account, account_name]
                                        // first store _sync_account, then replace it with
                                        // account_name and stop; with only _sync_account present,
                                        // that one stays. The stored value keeps the column's own
                                        // spelling.
                                        for (int j = 0; j < nCols; ++j)
                                        {
                                            String colName = c.getColumnName(j);
                                            if (colName.equalsIgnoreCase("account_name"))
                                            {
                                                // Take designated name
                                                ms_ACCOUNT_NAME = colName;
                                                break;
                                            }
                                            else if (colName.equalsIgnoreCase("_sync_account"))
                                            {
                                                // Use sync name if we don't have a better one
                                                ms_ACCOUNT_NAME = colName;
                                            }
                                        }
                                    }
                                    c.close();
                                    // Stops after the first URI that answered, even when no
                                    // account column was found there.
                                    break;
                                }
                            }
                            catch (Throwable e)
                            {
                                Debug.ex(e, false);
                            }
                        }
                    }
                }
            }
        }

        private static boolean  ms_fLoaded;
        private static Class<?> ms_oClass;
        private static Uri      ms_CONTENT_URI;
        private static String   ms_ACCOUNT_NAME;
    }

    /**
     * Calendar event instances within a time range.
     */
    public static class _Instances
    {
        /**
         * Prefers the contract's static query; if it is missing or throws, falls back to a plain
         * query on the derived URI with begin and end appended as a path, so begin 1000 and end
         * 2000 give .../instances/when/1000/2000. Returns null when neither route is available.
         */
        public static Cursor query(ContentResolver cr, String[] projection, long begin, long end)
        {
            Load(cr);

            Cursor oRtn = null;

            if (null != ms_oMethod_query)
            {
                try
                {
                    // Returns straight away on success and skips the fallback; an exception is
                    // reported and the fallback below is still tried.
                    return (Cursor)ms_oMethod_query.invoke(null, cr, projection, begin, end);
                }
                catch (final Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }
            if (null != ms_CONTENT_URI)
            {
                oRtn = cr.query(Uri.withAppendedPath(ms_CONTENT_URI, begin + "/" + end), projection, null, null, null);
            }

            return oRtn;
        }

        /**
         * Runs once. When the contract's CONTENT_URI is missing, it derives one as the calendar
         * content URI plus instances/when, which triggers _CalendarContract's own one-time load
         * with this same resolver.
         */
        private static void Load(ContentResolver resolver)
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;
                try { ms_oClass = Class.forName("android.provider.CalendarContract$Instances"); } catch (final Throwable ignore) {}
                if (null != ms_oClass)
                {
                    try { ms_oMethod_query = ms_oClass.getMethod("query", new Class[] { ContentResolver.class, String[].class, Long.TYPE, Long.TYPE }); } catch (final Throwable ignore) {}
                    try { ms_CONTENT_URI = (Uri)ms_oClass.getField("CONTENT_URI").get(null); } catch (final Throwable ignore) {}
                }
                if ((null == ms_CONTENT_URI) && (null != _CalendarContract.CONTENT_URI(resolver)))
                {
                    ms_CONTENT_URI = Uri.withAppendedPath(_CalendarContract.CONTENT_URI(resolver), "instances/when");
                }
            }
        }

        private static boolean  ms_fLoaded;
        private static Class<?> ms_oClass;
        private static Uri      ms_CONTENT_URI;
        private static Method   ms_oMethod_query;
    }

    public static class _Attendees
    {
        /**
         * Same order as _Instances.query: the contract's static query if it exists and succeeds,
         * otherwise a plain query on the attendees URI selecting the event, so eventId 42 gives
         * the selection event_id=42. Returns null when no URI is known.
         */
        public static Cursor query(ContentResolver cr, long eventId, String[] projection)
        {
            Load(cr);

            if (null != ms_oMethod_query)
            {
                try
                {
                    return (Cursor)ms_oMethod_query.invoke(null, cr, eventId, projection);
                }
                catch (final Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }

            final String EVENT_ID =  "event_id=";
            return (null == ms_CONTENT_URI) ? null : cr.query(ms_CONTENT_URI, projection, EVENT_ID + eventId, null, null);
        }

        /**
         * Runs once; when the contract field is missing, derives the attendees URI from the
         * calendar content URI.
         */
        private static void Load(ContentResolver resolver)
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;
                try { ms_oClass = Class.forName("android.provider.CalendarContract$Attendees"); } catch (final Throwable ignore) {}
                if (null != ms_oClass)
                {
                    try { ms_oMethod_query = ms_oClass.getMethod("query", new Class[] { ContentResolver.class, Long.TYPE, String[].class }); } catch (final Throwable ignore) {}
                    try { ms_CONTENT_URI = (Uri)ms_oClass.getField("CONTENT_URI").get(null); } catch (final Throwable ignore) {}
                }
                if ((null == ms_CONTENT_URI) && (null != _CalendarContract.CONTENT_URI(resolver)))
                {
                    ms_CONTENT_URI = Uri.withAppendedPath(_CalendarContract.CONTENT_URI(resolver), "attendees");
                }
            }
        }

        private static boolean  ms_fLoaded;
        private static Class<?> ms_oClass;
        private static Uri      ms_CONTENT_URI;
        private static Method   ms_oMethod_query;
    }

    /**
     * Content URI for calendar alerts.
     */
    public static class _CalendarAlerts
    {
        public static Uri CONTENT_URI(ContentResolver cr)
        {
            Load(cr);
            return ms_CONTENT_URI;
        }

        /**
         * Unlike the other calendar loaders, the fallback derivation sits outside the one-time
         * block, so it is evaluated on every call while the URI is still null; it appends
         * calendar_alerts to the calendar content URI.
         */
        private static void Load(ContentResolver resolver)
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;
                try { ms_oClass = Class.forName("android.provider.CalendarContract$CalendarAlerts"); } catch (final Throwable ignore) {}
                if (null != ms_oClass)
                {
                    try { ms_CONTENT_URI = (Uri)ms_oClass.getField("CONTENT_URI").get(null); } catch (final Throwable ignore) {}
                }
            }
            if ((null == ms_CONTENT_URI) && (null != _CalendarContract.CONTENT_URI(resolver)))
            {
                ms_CONTENT_URI = Uri.withAppendedPath(_CalendarContract.CONTENT_URI(resolver), "calendar_alerts");
            }
        }

        private static boolean  ms_fLoaded;
        private static Class<?> ms_oClass;
        private static Uri      ms_CONTENT_URI;
    }

    /**
     * Builds BitmapDrawable instances, preferring the constructor that takes Resources.
     */
    public static class _BitmapDrawable
    {
        /**
         * Finds the public (Resources, Bitmap) constructor by scanning parameter types, leaving
         * the handle null when none matches.
         */
        public static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;

                try
                {
                    Class<?> bcls = BitmapDrawable.class;
                    Constructor<?>[] bcs = bcls.getConstructors();
                    for (Constructor<?> bc : bcs)
                    {
                        Class<?>[] bpcs = bc.getParameterTypes();
                        if (       (null != bpcs)
                                && (2 == bpcs.length)
                                && (Resources.class.equals(bpcs[0]))
                                && (Bitmap.class.equals(bpcs[1])))
                        {
                            ms_oConstructor_BitmapDrawable = bc;
                            break;
                        }
                    }
                }
                catch (final Throwable ignore) {}
            }
        }

        /**
         * Uses the Resources-aware constructor when it was found; when it is missing or
         * construction fails, oRtn is still null and the single-argument form below is used
         * instead.
         */
        public static BitmapDrawable createInstance(Resources res, Bitmap bitmap)
        {
            BitmapDrawable oRtn = null;
            Load();
            if (null != ms_oConstructor_BitmapDrawable)
            {
                try
                {
                    oRtn = (BitmapDrawable)ms_oConstructor_BitmapDrawable.newInstance(res, bitmap);
                }
                catch (final Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }
            if (null == oRtn)
            {
                // For whatever reason, we couldn't get an instance, so create one the "old" way
                oRtn = new BitmapDrawable(bitmap);
            }
            return oRtn;
        }

        private static boolean ms_fLoaded;
        private static Constructor<?> ms_oConstructor_BitmapDrawable;
    }

    /**
     * Masked motion-event action with a fallback to the plain action.
     */
    public static class _MotionEvent
    {
        /**
         * Starts at -1 as a marker: if the reflective call is unavailable, fails, or yields a
         * negative value, event.getAction() is returned instead, which can still carry the
         * pointer-index bits that getActionMasked removes.
         */
        public static int getActionMasked(MotionEvent event)
        {
            Load();

            int nRtn = -1;

            if (null != ms_oMethod_getActionMasked)
            {
                try
                {
                    nRtn = (Integer)ms_oMethod_getActionMasked.invoke(event, (Object[])null);
                }
                catch (final Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }

            if (nRtn < 0)
            {
                nRtn = event.getAction();
            }

            return nRtn;
        }

        private static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;

                try { ms_oMethod_getActionMasked = MotionEvent.class.getMethod("getActionMasked", (Class[])null); } catch (final Throwable ignore) {}
            }
        }

        private static boolean  ms_fLoaded;
        private static Method   ms_oMethod_getActionMasked;
    }

    /**
     * Menu item action-bar options through reflection, with fallback constant values.
     */
    public static class _MenuItem
    {
        /**
         * Returns 1 unless Load read the platform constant.
         */
        public static int SHOW_AS_ACTION_IF_ROOM()
        {
            Load();
            return ms_SHOW_AS_ACTION_IF_ROOM;
        }

        /**
         * Returns 4 unless Load read the platform constant.
         */
        public static int SHOW_AS_ACTION_WITH_TEXT()
        {
            Load();
            return ms_SHOW_AS_ACTION_WITH_TEXT;
        }

        /**
         * Returns null when the method is missing or the call fails.
         */
        public static View getActionView(MenuItem item)
        {
            Load();

            View oRtn = null;

            if (null != ms_oMethod_getActionView)
            {
                try
                {
                    oRtn = (View)ms_oMethod_getActionView.invoke(item, (Object[])null);
                }
                catch (final Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }

            return oRtn;
        }

        /**
         * No-op when the method is missing, so callers can pass SHOW_AS_ACTION_IF_ROOM() and
         * similar values on any platform.
         */
        public static void setShowAsAction(MenuItem item, int actionEnum)
        {
            Load();
            if (null != ms_oMethod_setShowAsAction)
            {
                try
                {
                    ms_oMethod_setShowAsAction.invoke(item, actionEnum);
                }
                catch (Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }
        }

        private static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;

                try { ms_oMethod_setShowAsAction = MenuItem.class.getMethod("setShowAsAction", Integer.TYPE); } catch (final Throwable ignore) {}
                try { ms_oMethod_getActionView = MenuItem.class.getMethod("getActionView", (Class[])null); } catch (final Throwable ignore) {}

                // The constants are read only when setShowAsAction exists; otherwise the initial
                // values on the fields below stay in place.
                if (null != ms_oMethod_setShowAsAction)
                {
                    try { ms_SHOW_AS_ACTION_IF_ROOM = MenuItem.class.getField("SHOW_AS_ACTION_IF_ROOM").getInt(null); } catch (final Throwable ignore) {}
                    try { ms_SHOW_AS_ACTION_WITH_TEXT = MenuItem.class.getField("SHOW_AS_ACTION_WITH_TEXT").getInt(null); } catch (final Throwable ignore) {}
                }
            }
        }

        private static boolean  ms_fLoaded;
        /**
         * Initial values returned when the platform constants are not read.
         */
        private static int      ms_SHOW_AS_ACTION_IF_ROOM = 1;
        private static int      ms_SHOW_AS_ACTION_WITH_TEXT = 4;
        private static Method   ms_oMethod_setShowAsAction;
        private static Method   ms_oMethod_getActionView;
    }

    /**
     * Action bar calls on an object obtained elsewhere, typed Object because the class is resolved
     * at run time.
     */
    public static class _ActionBar
    {
        /**
         * Returns false when actionBar is null, the method is missing or the call throws; Load
         * runs only for a non-null action bar.
         */
        public static boolean isShowing(Object actionBar)
        {
            boolean fRtn = false;

            if (null != actionBar)
            {
                Load();

                if (null != ms_oMethod_isShowing)
                {
                    try
                    {
                        fRtn = (Boolean)ms_oMethod_isShowing.invoke(actionBar, (Object[])null);
                    }
                    catch (final Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
            }

            return fRtn;
        }

        /**
         * The setters in this class share one shape: a null action bar or missing method means
         * nothing happens, and errors are reported rather than thrown.
         */
        public static void setCustomView(Object actionBar, View view)
        {
            if (null != actionBar)
            {
                Load();

                if (null != ms_oMethod_setCustomView)
                {
                    try
                    {
                        ms_oMethod_setCustomView.invoke(actionBar, view);
                    }
                    catch (final Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
            }
        }

        /**
         * enable is boxed to Boolean for the reflective call and unboxed again to fit the boolean
         * parameter.
         */
        public static void setDisplayHomeAsUpEnabled(Object actionBar, boolean enable)
        {
            if (null != actionBar)
            {
                Load();

                if (null != ms_oMethod_setDisplayHomeAsUpEnabled)
                {
                    try
                    {
                        ms_oMethod_setDisplayHomeAsUpEnabled.invoke(actionBar, enable);
                    }
                    catch (final Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
            }
        }

        public static void setDisplayShowCustomEnabled(Object actionBar, boolean enable)
        {
            if (null != actionBar)
            {
                Load();

                if (null != ms_oMethod_setDisplayShowCustomEnabled)
                {
                    try
                    {
                        ms_oMethod_setDisplayShowCustomEnabled.invoke(actionBar, enable);
                    }
                    catch (final Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
            }
        }

        public static void setDisplayShowHomeEnabled(Object actionBar, boolean enable)
        {
            if (null != actionBar)
            {
                Load();

                if (null != ms_oMethod_setDisplayShowHomeEnabled)
                {
                    try
                    {
                        ms_oMethod_setDisplayShowHomeEnabled.invoke(actionBar, enable);
                    }
                    catch (final Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
            }
        }

        public static void setDisplayShowTitleEnabled(Object actionBar, boolean enable)
        {
            if (null != actionBar)
            {
                Load();

                if (null != ms_oMethod_setDisplayShowTitleEnabled)
                {
                    try
                    {
                        ms_oMethod_setDisplayShowTitleEnabled.invoke(actionBar, enable);
                    }
                    catch (final Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
            }
        }

        public static void setHomeButtonEnabled(Object actionBar, boolean enable)
        {
            if (null != actionBar)
            {
                Load();

                if (null != ms_oMethod_setHomeButtonEnabled)
                {
                    try
                    {
                        ms_oMethod_setHomeButtonEnabled.invoke(actionBar, enable);
                    }
                    catch (final Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
            }
        }

        public static void setLogo(Object actionBar, Drawable logo)
        {
            if (null != actionBar)
            {
                Load();

                if (null != ms_oMethod_setLogo)
                {
                    try
                    {
                        ms_oMethod_setLogo.invoke(actionBar, logo);
                    }
                    catch (final Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
            }
        }

        /**
         * Each method has its own try, so one missing method does not hide the others; with no
         * ActionBar class every handle stays null.
         */
        private static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;

                try { ms_oClass = Class.forName("android.app.ActionBar"); } catch (final Throwable ignore) { }
                if (null != ms_oClass)
                {
                    try { ms_oMethod_isShowing = ms_oClass.getMethod("isShowing", (Class[])null); } catch (final Throwable ignore) {}
                    try { ms_oMethod_setDisplayHomeAsUpEnabled = ms_oClass.getMethod("setDisplayHomeAsUpEnabled", Boolean.TYPE); } catch (final Throwable ignore) { }
                    try { ms_oMethod_setDisplayShowTitleEnabled = ms_oClass.getMethod("setDisplayShowTitleEnabled", Boolean.TYPE); } catch (final Throwable ignore) { }
                    try { ms_oMethod_setDisplayShowHomeEnabled = ms_oClass.getMethod("setDisplayShowHomeEnabled", Boolean.TYPE); } catch (final Throwable ignore) { }
                    try { ms_oMethod_setDisplayShowCustomEnabled = ms_oClass.getMethod("setDisplayShowCustomEnabled", Boolean.TYPE); } catch (final Throwable ignore) { }
                    try { ms_oMethod_setCustomView = ms_oClass.getMethod("setCustomView", View.class); } catch (final Throwable ignore) { }
                    try { ms_oMethod_setHomeButtonEnabled = ms_oClass.getMethod("setHomeButtonEnabled", Boolean.TYPE); } catch (final Throwable ignore) { }
                    try { ms_oMethod_setLogo = ms_oClass.getMethod("setLogo", Drawable.class); } catch (final Throwable ignore) { }
                }
            }
        }

        private static boolean  ms_fLoaded;
        private static Class<?> ms_oClass;
        private static Method   ms_oMethod_isShowing;
        private static Method   ms_oMethod_setDisplayHomeAsUpEnabled;
        private static Method   ms_oMethod_setDisplayShowTitleEnabled;
        private static Method   ms_oMethod_setDisplayShowHomeEnabled;
        private static Method   ms_oMethod_setDisplayShowCustomEnabled;
        private static Method   ms_oMethod_setCustomView;
        private static Method   ms_oMethod_setHomeButtonEnabled;
        private static Method   ms_oMethod_setLogo;
    }

    /**
     * Activity methods through reflection, plus shortcuts that fetch the action bar and pass it to
     * _ActionBar.
     */
    public static class _Activity
    {
        /**
         * getActionBar yields null when unavailable, so this returns false and the other
         * ActionBar* shortcuts do nothing in that case.
         */
        public static boolean ActionBarIsShowing(Activity activity)
        {
            return _ActionBar.isShowing(getActionBar(activity));
        }

        public static void ActionBarSetCustomView(Activity activity, View view)
        {
            _ActionBar.setCustomView(getActionBar(activity), view);
        }

        public static void ActionBarSetDisplayHomeAsUpEnabled(Activity activity, boolean enable)
        {
            _ActionBar.setDisplayHomeAsUpEnabled(getActionBar(activity), enable);
        }

        public static void ActionBarSetDisplayShowCustomEnabled(Activity activity, boolean enable)
        {
            _ActionBar.setDisplayShowCustomEnabled(getActionBar(activity), enable);
        }

        public static void ActionBarSetDisplayShowHomeEnabled(Activity activity, boolean enable)
        {
            _ActionBar.setDisplayShowHomeEnabled(getActionBar(activity), enable);
        }

        public static void ActionBarSetDisplayShowTitleEnabled(Activity activity, boolean enable)
        {
            _ActionBar.setDisplayShowTitleEnabled(getActionBar(activity), enable);
        }

        public static void ActionBarSetHomeButtonEnabled(Activity activity, boolean enable)
        {
            _ActionBar.setHomeButtonEnabled(getActionBar(activity), enable);
        }

        public static void ActionBarSetLogo(Activity activity, Drawable logo)
        {
            _ActionBar.setLogo(getActionBar(activity), logo);
        }

        /**
         * Returns null for a null activity, a missing method or a failed call; the result is what
         * the _ActionBar methods expect.
         */
        public static Object getActionBar(Activity activity)
        {
            Object oRtn = null;

            if (null != activity)
            {
                Load();

                if (null != ms_oMethod_getActionBar)
                {
                    try
                    {
                        oRtn = ms_oMethod_getActionBar.invoke(activity, (Object[])null);
                    }
                    catch (final Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
            }

            return oRtn;
        }

        /**
         * Does nothing for a null activity or when the method is missing.
         */
        public static void invalidateOptionsMenu(Activity activity)
        {
            if (null != activity)
            {
                Load();
                if (null != ms_oMethod_invalidateOptionsMenu)
                {
                    try
                    {
                        ms_oMethod_invalidateOptionsMenu.invoke(activity, (Object[])null);
                    }
                    catch (Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
            }
        }

        /**
         * Passes both animation resource ids through unchanged; a no-op when the method is
         * missing.
         */
        public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim)     
        {
            if (null != activity)
            {
                Load();
                if (null != ms_oMethod_overridePendingTransition)
                {
                    try
                    {
                        ms_oMethod_overridePendingTransition.invoke(activity, enterAnim, exitAnim);
                    }
                    catch (Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
            }
        }

        /**
         * Three independent lookups, each in its own try.
         */
        private static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;
                try { ms_oMethod_overridePendingTransition = Activity.class.getMethod("overridePendingTransition", new Class[] { Integer.TYPE, Integer.TYPE }); } catch (Throwable ignore) {}
                try { ms_oMethod_getActionBar = Activity.class.getMethod("getActionBar", (Class[])null); } catch (Throwable ignore) {}
                try { ms_oMethod_invalidateOptionsMenu = Activity.class.getMethod("invalidateOptionsMenu", (Class[])null); } catch (Throwable ignore) {}
            }
        }

        private static boolean  ms_fLoaded;
        private static Method   ms_oMethod_overridePendingTransition;
        private static Method   ms_oMethod_getActionBar;
        private static Method   ms_oMethod_invalidateOptionsMenu;
    }

    public static class _PackageManager
    {
        /**
         * Returns false when the method is missing or fails, so an unavailable check reads as an
         * absent feature.
         */
        public static boolean hasSystemFeature(PackageManager pm, String feature)
        {
            Load();
            boolean fRtn = false;
            if (null != ms_oMethod_hasSystemFeature)
            {
                try
                {
                    fRtn = (Boolean)ms_oMethod_hasSystemFeature.invoke(pm, feature);
                }
                catch (final Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }
            return fRtn;
        }

        private static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;
                try { ms_oMethod_hasSystemFeature = PackageManager.class.getMethod("hasSystemFeature", String.class); } catch (Throwable ignore) {}
            }
        }

        private static boolean ms_fLoaded;
        private static Method ms_oMethod_hasSystemFeature;
    }

    public static class _ActivityManager
    {
        /**
         * Returns 0 when the method is missing or the call fails.
         */
        public static int getLargeMemoryClass(ActivityManager am)
        {
            Load();
            int nRtn = 0;
            if (null != ms_oMethod_getLargeMemoryClass)
            {
                try
                {
                    nRtn = (Integer)ms_oMethod_getLargeMemoryClass.invoke(am, (Object[])null);
                }
                catch (final Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }
            return nRtn;
        }

        /**
         * Returns 0 when the method is missing or the call fails.
         */
        public static int getMemoryClass(ActivityManager am)
        {
            Load();
            int nRtn = 0;
            if (null != ms_oMethod_getMemoryClass)
            {
                try
                {
                    nRtn = (Integer)ms_oMethod_getMemoryClass.invoke(am, (Object[])null);
                }
                catch (final Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }
            return nRtn;
        }

        /**
         * Prefers the static getMyMemoryState, which fills a new info object in place, hence the
         * null invoke target. Otherwise it scans the running processes for the entry whose pid
         * equals this process's, and returns null if none matches.
         */
        public static ActivityManager.RunningAppProcessInfo getMyMemoryState(ActivityManager am)
        {
            Load();

            ActivityManager.RunningAppProcessInfo oRtn = null;

            if (null != ms_oMethod_getMyMemoryState)
            {
                try
                {
                    ActivityManager.RunningAppProcessInfo oInfo = new ActivityManager.RunningAppProcessInfo();
                    ms_oMethod_getMyMemoryState.invoke(null, oInfo);
                    oRtn = oInfo;
                }
                catch (final Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }

            if (null == oRtn)
            {
                int nMyPid = android.os.Process.myPid();
                // The process list goes through Helpers.emptyIfNull before the scan.
                for (ActivityManager.RunningAppProcessInfo ai : Helpers.emptyIfNull(am.getRunningAppProcesses()))
                {
                    if (ai.pid == nMyPid)
                    {
                        oRtn = ai;
                        break;
                    }
                }
            }

            return oRtn;
        }

        /**
         * pids is wrapped in an Object[] so the int array is the single argument; returns null on
         * failure.
         */
        public static android.os.Debug.MemoryInfo[] getProcessMemoryInfo(ActivityManager am, int[] pids)
        {
            Load();

            android.os.Debug.MemoryInfo[] oRtn = null;

            if (null != ms_oMethod_getProcessMemoryInfo)
            {
                try
                {
                    oRtn = (android.os.Debug.MemoryInfo[])ms_oMethod_getProcessMemoryInfo.invoke(am, new Object[] { pids });
                }
                catch (final Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }

            return oRtn;
        }

        /**
         * Four independent lookups, each in its own try.
         */
        private static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;
                try { ms_oMethod_getProcessMemoryInfo = ActivityManager.class.getMethod("getProcessMemoryInfo", new Class<?>[] { int[].class }); } catch (final Throwable ignore) { }
                try { ms_oMethod_getMemoryClass = ActivityManager.class.getMethod("getMemoryClass", (Class<?>[])null); } catch (final Throwable ignore) { }
                try { ms_oMethod_getLargeMemoryClass = ActivityManager.class.getMethod("getLargeMemoryClass", (Class<?>[])null); } catch (final Throwable ignore) { }
                try { ms_oMethod_getMyMemoryState = ActivityManager.class.getMethod("getMyMemoryState", new Class<?>[] { ActivityManager.RunningAppProcessInfo.class }); } catch (final Throwable ignore) { }
            }
        }

        private static boolean ms_fLoaded;
        private static Method ms_oMethod_getProcessMemoryInfo;
        private static Method ms_oMethod_getMemoryClass;
        private static Method ms_oMethod_getLargeMemoryClass;
        private static Method ms_oMethod_getMyMemoryState;
    }

    public static class _View
    {
        /**
         * No-op for a null view or a missing method; layerType and paint are passed through
         * unchanged.
         */
        public static void setLayerType(View view, int layerType, Paint paint)
        {
            if (view != null)
            {
                Load();
                if (ms_oMethod_setLayerType != null)
                {
                    try
                    {
                        ms_oMethod_setLayerType.invoke(view, layerType, paint);
                    }
                    catch (Throwable e)
                    {
                        Debug.ex(e, false);
                    }
                }
            }
        }

        private static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;
                try { ms_oMethod_setLayerType = View.class.getMethod("setLayerType", Integer.TYPE, Paint.class); } catch (final Throwable ignore) {}
            }
        }

        private static boolean ms_fLoaded;
        private static Method ms_oMethod_setLayerType;
    }

    /**
     * Moves a service to or from the foreground, with an older fallback method.
     */
    public static class _Service
    {
        /**
         * Uses startForeground only when both startForeground and stopForeground were found, so
         * start and stop always take the same path; otherwise calls setForeground(true), and does
         * nothing when neither exists.
         */
        public static void startForeground(Service service, int id, Notification notification)
        {
            if (null != service)
            {
                Load();

                try
                {
                    if ((null != ms_oMethod_startForeground) && (null != ms_oMethod_stopForeground))
                    {
                        Debug.log(1, "Calling newer Service.startForeground()");
                        Debug.log(1, notification.toString());
                        ms_oMethod_startForeground.invoke(service, id, notification);
                    }
                    else if (null != ms_oMethod_setForeground)
                    {
                        Debug.log(1, "Calling older Service.setForeground(true)");
                        ms_oMethod_setForeground.invoke(service, Boolean.TRUE);
                    }
                }
                catch (Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }
        }

        /**
         * Makes the same choice as startForeground: stopForeground(flag) on the newer path, or
         * setForeground(false) otherwise, where flag plays no part.
         */
        public static void stopForeground(Service service, boolean flag)
        {
            if (null != service)
            {
                Load();
                try
                {
                    if ((null != ms_oMethod_startForeground) && (null != ms_oMethod_stopForeground))
                    {
                        Debug.log(1, "Calling newer Service.stopForeground()");
                        ms_oMethod_stopForeground.invoke(service, flag);
                    }
                    else if (null != ms_oMethod_setForeground)
                    {
                        Debug.log(1, "Calling older Service.setForeground(false)");
                        ms_oMethod_setForeground.invoke(service, Boolean.FALSE);
                    }
                }
                catch (Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }
        }

        /**
         * The two newer methods share one try; setForeground is looked up only when either of them
         * is missing.
         */
        private static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;
                try
                {
                    ms_oMethod_startForeground = Service.class.getMethod("startForeground", new Class[] {Integer.TYPE, Notification.class });
                    ms_oMethod_stopForeground = Service.class.getMethod("stopForeground", new Class[] {Boolean.TYPE });
                }
                catch (final Throwable ignore) {}
                if ((null == ms_oMethod_startForeground) || (null == ms_oMethod_stopForeground))
                {
                    try
                    {
                        ms_oMethod_setForeground = Service.class.getMethod("setForeground", new Class[] {Boolean.TYPE });
                    }
                    catch (final Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
            }
        }

        private static boolean ms_fLoaded;
        private static Method ms_oMethod_startForeground;
        private static Method ms_oMethod_stopForeground;
        private static Method ms_oMethod_setForeground;
    }

    /**
     * Warnings are suppressed for the direct write to the deprecated locale field in setLocale.
     */
    @SuppressWarnings("deprecation")
    public static class _Configuration
    {
        /**
         * Calls setLocale when it exists, otherwise assigns the public locale field directly; a
         * null configuration is ignored.
         */
        public static void setLocale(Configuration c, Locale loc)
        {
            if (null != c)
            {
                Load();
                if (null != ms_oMethod_setLocale)
                {
                    try
                    {
                        ms_oMethod_setLocale.invoke(c, loc);
                    }
                    catch (Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
                else
                {
                    c.locale = loc;
                }
            }
        }

        /**
         * Returns 0 for a null configuration, a missing field or a failed read; Field.get boxes
         * the int field as Integer.
         */
        public static int screenLayout(Configuration c)
        {
            int nRtn = 0;
            if (null != c)
            {
                Load();
                if (null != ms_oField_screenLayout)
                {
                    try
                    {
                        nRtn = ((Integer)ms_oField_screenLayout.get(c)).intValue();
                    }
                    catch (Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
            }
            return nRtn;
        }

        private static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;
                try { ms_oField_screenLayout = Configuration.class.getField("screenLayout"); } catch (final Throwable ignore) {}
                try { ms_oMethod_setLocale = Configuration.class.getMethod("setLocale", new Class<?>[] { Locale.class }); } catch (final Throwable ignore) {}
            }
        }

        private static boolean ms_fLoaded;
        private static Field ms_oField_screenLayout;
        private static Method ms_oMethod_setLocale;
    }

    /**
     * Install and update times from PackageInfo, read as fields.
     */
    public static class _PackageInfo
    {
        /**
         * Returns 0 for a null pi, a missing field or a failed read; Field.get boxes the long
         * field as Long.
         */
        public static long firstInstallTime(PackageInfo pi)
        {
            long nRtn = 0;
            if (null != pi)
            {
                Load();
                if (null != ms_oField_firstInstallTime)
                {
                    try
                    {
                        nRtn = ((Long)ms_oField_firstInstallTime.get(pi)).longValue();
                    }
                    catch (Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
            }
            return nRtn;
        }

        /**
         * Same rules as firstInstallTime: 0 for a null pi, a missing field or a failed read.
         */
        public static long lastUpdateTime(PackageInfo pi)
        {
            long nRtn = 0;
            if (null != pi)
            {
                Load();
                if (null != ms_oField_lastUpdateTime)
                {
                    try
                    {
                        nRtn = ((Long)ms_oField_lastUpdateTime.get(pi)).longValue();
                    }
                    catch (Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
            }
            return nRtn;
        }

        private static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;
                try { ms_oField_firstInstallTime = PackageInfo.class.getField("firstInstallTime"); } catch (final Throwable ignore) {}
                try { ms_oField_lastUpdateTime = PackageInfo.class.getField("lastUpdateTime"); } catch (final Throwable ignore) {}
            }
        }

        private static boolean ms_fLoaded;
        private static Field ms_oField_firstInstallTime;
        private static Field ms_oField_lastUpdateTime;
    }

    public static class _Debug_MemoryInfo
    {
        /**
         * Returns 0 when the method is missing or the call fails; the same holds for the two
         * totals below.
         */
        public static int getTotalPrivateDirty(android.os.Debug.MemoryInfo mi)
        {
            int nRtn = 0;
            Load();
            if (null != ms_oMethod_getTotalPrivateDirty)
            {
                try
                {
                    nRtn = (Integer)ms_oMethod_getTotalPrivateDirty.invoke(mi, (Object[])null);
                }
                catch (final Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }
            return nRtn;
        }

        public static int getTotalPss(android.os.Debug.MemoryInfo mi)
        {
            int nRtn = 0;
            Load();
            if (null != ms_oMethod_getTotalPss)
            {
                try
                {
                    nRtn = (Integer)ms_oMethod_getTotalPss.invoke(mi, (Object[])null);
                }
                catch (final Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }
            return nRtn;
        }

        public static int getTotalSharedDirty(android.os.Debug.MemoryInfo mi)
        {
            int nRtn = 0;
            Load();
            if (null != ms_oMethod_getTotalSharedDirty)
            {
                try
                {
                    nRtn = (Integer)ms_oMethod_getTotalSharedDirty.invoke(mi, (Object[])null);
                }
                catch (final Throwable ignore)
                {
                    Debug.ex(ignore, false);
                }
            }
            return nRtn;
        }

        private static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;
                try { ms_oMethod_getTotalPrivateDirty = android.os.Debug.MemoryInfo.class.getMethod("getTotalPrivateDirty", (Class<?>[])null); } catch (final Throwable ignore) {}
                try { ms_oMethod_getTotalPss = android.os.Debug.MemoryInfo.class.getMethod("getTotalPss", (Class<?>[])null); } catch (final Throwable ignore) {}
                try { ms_oMethod_getTotalSharedDirty = android.os.Debug.MemoryInfo.class.getMethod("getTotalSharedDirty", (Class<?>[])null); } catch (final Throwable ignore) {}
            }
        }

        private static boolean ms_fLoaded;
        private static Method ms_oMethod_getTotalPrivateDirty;
        private static Method ms_oMethod_getTotalPss;
        private static Method ms_oMethod_getTotalSharedDirty;
    }

    public static class _RunningAppProcessInfo
    {
        /**
         * Returns 0 for a null info, a missing field or a failed read.
         */
        public static int importanceReasonCode(ActivityManager.RunningAppProcessInfo info)
        {
            int nRtn = 0;
            if (null != info)
            {
                Load();
                if (null != ms_oField_importanceReasonCode)
                {
                    try
                    {
                        nRtn = ((Integer)ms_oField_importanceReasonCode.get(info)).intValue();
                    }
                    catch (Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
            }
            return nRtn;
        }

        private static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;
                try { ms_oField_importanceReasonCode = ActivityManager.RunningAppProcessInfo.class.getField("importanceReasonCode"); } catch (final Throwable ignore) {}
            }
        }

        private static boolean ms_fLoaded;
        private static Field ms_oField_importanceReasonCode;
    }

    public static class _ActivityManager_MemoryInfo
    {
        /**
         * Returns 0 for a null mi, a missing field or a failed read.
         */
        public static long totalMem(ActivityManager.MemoryInfo mi)
        {
            long nRtn = 0;
            if (null != mi)
            {
                Load();
                if (null != ms_oField_totalMem)
                {
                    try
                    {
                        nRtn = ((Long)ms_oField_totalMem.get(mi)).longValue();
                    }
                    catch (Throwable ignore)
                    {
                        Debug.ex(ignore, false);
                    }
                }
            }
            return nRtn;
        }

        private static void Load()
        {
            if (!ms_fLoaded)
            {
                ms_fLoaded = true;
                try { ms_oField_totalMem = ActivityManager.MemoryInfo.class.getField("totalMem"); } catch (final Throwable ignore) {}
            }
        }

        private static boolean ms_fLoaded;
        private static Field ms_oField_totalMem;
    }
}
