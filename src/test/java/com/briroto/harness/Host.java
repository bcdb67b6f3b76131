/*
 * Lets tests drive the app the way Cordova and Android would, with no real web view. The
 * constructor loads the plug-ins into a PluginManager whose web view is a proxy that records every
 * plug-in result. run turns one text line into a bridge call, a broadcast, a push, a service or
 * job start, an activity launch or a location fix, and runs the main looper after each. Results go
 * into a list guarded by the Host's monitor, which await and the job-test helpers poll while
 * waitSeconds moves the looper clock forward with real time.
 */
package com.briroto.harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The host app's part, and no more: loads the plug-ins from res/xml/config.xml the way a Cordova app does, hands
 * bridge calls to the plug-in manager and Android's part (broadcasts, push, services, jobs, activities, location)
 * to the components, and prints every plug-in result as it comes.
 */
public class Host
{
    public final AppCompatActivity activity;
    public final PluginManager pluginManager;
    /**
     * Each line reads: result, the callback id, the status, keep= and a flag, then the message.
     * Only print adds to this list, and it does so under the Host's monitor, so readers must lock
     * the Host too.
     */
    public final List<String> results = new ArrayList<>();
    private final PrintStream _out;
    /**
     * One counter serves every service, so no callback id repeats within a Host; the first call
     * gets an id such as EnRoutePlugin1.
     */
    private int _nextCallbackId = 1;

    public Host(PrintStream out)
    {
        _out = out;
        // setup takes the activity through its start-up lifecycle, and the parser then reads
        // config.xml from the activity's resources.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        // Only the methods named below answer; every other web-view call returns null.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CordovaWebView.class }, (proxy, method, args) -> {
                    switch (method.getName())
                    {
                        case "sendPluginResult": print((PluginResult) args[0], (String) args[1]); return null;
                        case "getContext": return activity;
                        case "getPreferences": return parser.getPreferences();
                        // The field is read when the method is called, not when the proxy is
                        // built, so it sees the manager assigned further down the constructor.
                        case "getPluginManager": return Host.this.pluginManager;
                        case "isInitialized": return true;
                        case "isButtonPlumbedToJs": case "canGoBack": case "backHistory": case "isCustomViewShowing": return false;
                        default: return null;
                    }
                });
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
        // The interface learns of the manager before init starts the plug-ins, and idle then runs
        // whatever the plug-ins posted to the main looper.
        cordova.onCordovaInit(pluginManager);
        pluginManager.init();
        idle();
    }

    private synchronized void print(PluginResult result, String callbackId)
    {
        // The status is the PluginResult status name, such as OK or Error. A string message comes
        // out JSON-quoted, which is why body looks for the first quote.
        String line = "result " + callbackId + " " + PluginResult.StatusMessages[result.getStatus()]
                + " keep=" + result.getKeepCallback() + " " + result.getMessage();
        results.add(line);
        _out.println(line);
    }

    /** Runs one commands-file line; returns the callback id of a bridge call, else null. */
    public String run(String line) throws Exception
    {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#"))
            return null;
        _out.println("> " + line);
        // Splits into at most three words, so the third keeps its spaces: EnRoutePlugin
        // departTaskForSession [5, 42, "gate_closed"] gives the service, the action and the whole
        // argument array.
        String[] words = line.split("\\s+", 3);
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0])
        {
            case "wait":
                waitSeconds(Double.parseDouble(words[1]));
                return null;
            case "broadcast":
            {
                // broadcast <action> [{extras}]
                Intent intent = new Intent(words[1]).setPackage(activity.getPackageName());
                putExtras(intent, rest);
                // Sent through the application context to receivers in the app's own package; idle
                // then lets those receivers run.
                activity.getApplicationContext().sendBroadcast(intent);
                idle();
                return null;
            }
            case "push":
            {
                // push {data}: a push message handed to the app's FirebaseMessagingService
                Bundle bundle = new Bundle();
                // The JSON is taken as everything after the first space, not as one of the split
                // words, because it may contain spaces.
                JSONObject data = new JSONObject(line.substring(line.indexOf(' ') + 1));
                for (Iterator<String> keys = data.keys(); keys.hasNext(); )
                {
                    String key = keys.next();
                    // Each top-level value becomes a string in the Bundle, so any nested data must
                    // already be JSON text.
                    bundle.putString(key, data.getString(key));
                }
                // A new service instance is built for every push; its class is given by name, so
                // onMessageReceived is called through reflection.
                Object service = Robolectric.buildService(service("com.briroto.android.push.FCMListenerService")).create().get();
                service.getClass().getMethod("onMessageReceived", RemoteMessage.class).invoke(service, new RemoteMessage(bundle));
                idle();
                return null;
            }
            case "service":
            {
                // service <class> [action] : start a service with an intent
                Intent intent = new Intent(activity, component(words[1]));
                if (!rest.isEmpty())
                    intent.setAction(rest);
                Robolectric.buildService(service(words[1]), intent).create().startCommand(0, 1);
                idle();
                return null;
            }
            case "job":
            {
                // job <JobService class>: the system runs the scheduled job
                Service service = Robolectric.buildService(service(words[1])).create().get();
                // onStartJob receives null parameters, and its return value is printed, not
                // checked.
                Object more = service.getClass().getMethod("onStartJob", android.app.job.JobParameters.class).invoke(service, (Object) null);
                _out.println("job " + words[1] + " onStartJob=" + more);
                idle();
                return null;
            }
            case "activity":
            {
                // activity <class> [{extras}]
                Intent intent = new Intent(activity, component(words[1]));
                putExtras(intent, rest);
                Robolectric.buildActivity(component(words[1]).asSubclass(Activity.class), intent).setup();
                idle();
                return null;
            }
            case "location":
            {
                // location <latitude> <longitude>: the device moves
                String[] ll = line.split("\\s+");
                LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                // Both the GPS and the network provider get the same fix, with 5 m accuracy, the
                // current wall time and the elapsed time from Android's SystemClock.
                for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
                {
                    Location location = new Location(provider);
                    location.setLatitude(Double.parseDouble(ll[1]));
                    location.setLongitude(Double.parseDouble(ll[2]));
                    location.setAccuracy(5);
                    location.setTime(System.currentTimeMillis());
                    location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                    shadowOf(manager).simulateLocation(location);
                }
                idle();
                return null;
            }
            default:
            {
                // <service> <action> <JSON array of args>: a bridge call
                String callbackId = words[0] + (_nextCallbackId++);
                pluginManager.exec(words[0], words[1], callbackId, rest.isEmpty() ? "[]" : rest);
                idle();
                return callbackId;
            }
        }
    }

    private static Class<?> component(String name) throws ClassNotFoundException
    {
        return Class.forName(name);
    }

    private static Class<? extends Service> service(String name) throws ClassNotFoundException
    {
        return component(name).asSubclass(Service.class);
    }

    private static void putExtras(Intent intent, String json) throws Exception
    {
        // An empty argument leaves the intent unchanged.
        if (json.isEmpty())
            return;
        JSONObject extras = new JSONObject(json);
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            Object value = extras.get(key);
            // Any number becomes a long extra, so 2.5 arrives as 2; every other value, true
            // included, becomes its string form.
            if (value instanceof Number)
                intent.putExtra(key, ((Number) value).longValue());
            else
                intent.putExtra(key, String.valueOf(value));
        }
    }

    /** Runs what is due on the main looper. */
    public void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, while the looper runs, for the first result to the given callback that has the given text; returns it. */
    public String await(String callbackId, String contains, double seconds) throws InterruptedException
    {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do
        {
            synchronized (this)
            {
                // Searches every result from the start, not from a mark, so it returns the first
                // matching result ever sent to this callback.
                for (String line : results)
                {
                    if (line.startsWith("result " + callbackId + " ") && line.contains(contains))
                        return line;
                }
            }
            waitSeconds(0.05);
        }
        while (System.currentTimeMillis() < end);
        throw new AssertionError("no result to " + callbackId + " with " + contains + " in " + results);
    }

    /** Lets the main looper run for the given time while the background threads work; its clock keeps pace. */
    public void waitSeconds(double seconds) throws InterruptedException
    {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end)
        {
            // Real time and the looper clock move forward together in 20 ms steps, so delayed
            // posts fall due as wall time passes; 0.05 s gives about two or three steps.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }
}
