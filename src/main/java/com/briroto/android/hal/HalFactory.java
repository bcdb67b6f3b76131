/*
 * Builds the Android implementations behind the library's platform interfaces and returns each
 * through its interface type. Some factory methods choose between two implementations at each
 * call, by checking Google Play services or Pusher support. Eight implementations are private
 * nested classes: the context holder, resource gateway, main-thread handler, reentrant mutex,
 * zero-permit semaphore, files-directory access, a broadcast-driven Wi-Fi reporter and a calendar
 * reader. The Wi-Fi and calendar classes do their reporting through the GHandler they are given,
 * so their listeners run on that handler's thread.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.briroto.android.api.R;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GInvite;
import com.briroto.android.lib.CalendarEventData;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GCalendarEvent;
import com.briroto.android.lib.GWifiManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Creates the platform (Android) side of the SDK.
 */
public class HalFactory
{
    //==================================================================
    //  Context, threads and synchronization
    //==================================================================

    public static GContextHolder createContextHolder(Context context)
    {
        // The holder is built from the context that ApplicationHolder hands back after storing it,
        // not from the argument itself.
        ApplicationHolder.setAppContext(context);
        return new ContextHolder(ApplicationHolder.getAppContext());
    }

    /**
     * A handler that runs tasks on the main thread.
     */
    public static GHandler createHandler()
    {
        // Each call makes a new android Handler on the main looper. cancel only removes tasks
        // posted through that same GHandler, not tasks posted through another one.
        return new MainHandler();
    }

    public static Thread createThread(Runnable runner)
    {
        // The thread is only created. The caller must call start on it.
        return new Thread(runner);
    }

    public static GMutex createMutex()
    {
        return new Mutex();
    }

    public static GSemaphore createSemaphore()
    {
        // The semaphore starts with zero permits, so the first acquire waits until some thread
        // calls notify.
        return new CountingSemaphore();
    }

    //==================================================================
    //  Storage
    //==================================================================

    /**
     * The named directory under the application's files directory (the files directory itself for
     * a null name), or null when it does not exist.
     */
    public static GDirectory openDirectory(Context context, String name, boolean write)
    {
        // Without a context, directoryFile gives null, and so does this method.
        File dir = directoryFile(context, name);
        // A name that points at a plain file also gives null.
        if (null == dir || !dir.isDirectory())
        {
            return null;
        }
        return new Directory(dir);
    }

    /**
     * As openDirectory, creating the directory when missing. Null when it cannot be created.
     */
    public static GDirectory createDirectory(Context context, String name, boolean write)
    {
        File dir = directoryFile(context, name);
        if (null == dir)
        {
            return null;
        }
        // mkdirs creates missing parents too, so a name such as "a/b" makes both levels in one
        // call. A directory that already exists skips mkdirs.
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            return null;
        }
        return new Directory(dir);
    }

    public static GSharedPreferences openSharedPreferences(Context context, String appId)
    {
        return new SharedPreferencesImpl(context);
    }

    //==================================================================
    //  Providers
    //==================================================================

    /**
     * The fused provider of Google Play services where available, else the platform's own.
     */
    public static GLocationProvider createLocationProvider(Context context)
    {
        // Availability is checked at each call, so the choice can differ between calls.
        if (LocationProviderFuse.isFusedAvailable(context))
        {
            return new LocationProviderFuse(context);
        }
        return new LocationProvider(context);
    }

    /**
     * The default settings of location profile 0 to 3.
     */
    public static GLocationProfile createLocationProfile(int profile)
    {
        return LocationProvider.createProfile(profile);
    }

    /**
     * Geofencing of Google Play services where supported, else proximity alerts of the platform.
     */
    public static GProximityProvider createProximityProvider(Context context)
    {
        if (ProximityProviderGms.isProximitySupported(context))
        {
            return new ProximityProviderGms(context);
        }
        return new AndroidProximityProvider(context);
    }

    public static GBatteryProvider createBatteryProvider(Context context)
    {
        return new BatteryProvider(context);
    }

    /**
     * The wrapper of the library's own Android service (BrirotoService).
     */
    public static GServiceWrapper createServiceWrapper()
    {
        return new BrirotoServiceWrapper();
    }

    public static GActivityProvider createActivityProvider(Context context)
    {
        return new ActivityProviderGms(context);
    }

    public static GWifiProvider createWifiProvider(Context context, GHandler handler)
    {
        return new WifiProvider(context, handler);
    }

    /**
     * An empty drawable, to be filled from a buffer.
     */
    public static GDrawable createDrawable()
    {
        // The cast makes the constructor that takes a Bitmap the one chosen.
        return new CompressibleDrawable((Bitmap)null);
    }

    public static GHttpConnection createHttpConnection()
    {
        return new UrlHttpConnection();
    }

    public static GCalendarProvider createCalendarProvider(Context context)
    {
        return new CalendarProvider(context);
    }

    public static GSocket createSocket()
    {
        return new TcpSocket();
    }

    public static GPusherWrapper createPusherWrapper()
    {
        // Both branches return a new object, so callers never get null, only a wrapper that may
        // not support Pusher.
        if (PusherWrapper.isPusherSupported())
        {
            return new PusherWrapper();
        }
        return new PusherWrapper.EmptyWrapper();
    }

    //==================================================================
    //  Implementation
    //==================================================================

    private static File directoryFile(Context context, String name)
    {
        // A null context is the one case in which storage methods get no File.
        if (null == context)
        {
            return null;
        }
        File base = context.getFilesDir();
        // A null or empty name gives the files directory itself; "cache" gives the cache
        // subdirectory inside it.
        return Helpers.isEmpty(name) ? base : new File(base, name);
    }

    private static class ContextHolder implements GContextHolder
    {
        ContextHolder(Context context)
        {
            _context = context;
            // Each holder gets its own gateway; the gateway keeps no state.
            _resources = new ResourceGateway();
        }

        @Override
        public Context getContext()
        {
            return _context;
        }

        @Override
        public GResourceGateway getResourceGateway()
        {
            return _resources;
        }

        private final Context _context;
        private final GResourceGateway _resources;
    }

    /**
     * Image numbers: 0 to 9 the viewer count icons, 10 arrived, 11 received, 12 warning, 13 low
     * battery.
     */
    private static class ResourceGateway implements GResourceGateway
    {
        @Override
        public int getDrawable(int image)
        {
            switch (image)
            {
                case 0: return R.drawable.notification_00;
                case 1: return R.drawable.notification_01;
                case 2: return R.drawable.notification_02;
                case 3: return R.drawable.notification_03;
                case 4: return R.drawable.notification_04;
                case 5: return R.drawable.notification_05;
                case 6: return R.drawable.notification_06;
                case 7: return R.drawable.notification_07;
                case 8: return R.drawable.notification_08;
                case 9: return R.drawable.notification_09;
                case 10: return R.drawable.notification_arrived;
                case 11: return R.drawable.notification_received;
                case 12: return R.drawable.notification_warning;
                case 13: return R.drawable.notification_low_battery;
                // Any other number, such as 14 or -1, falls back to the first count icon, so every
                // number maps to some drawable.
                default: return R.drawable.notification_00;
            }
        }
    }

    private static class MainHandler implements GHandler
    {
        MainHandler()
        {
            // Binding to the main looper makes posted tasks run on the main thread, whatever
            // thread created the handler.
            _handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public boolean isMainThread()
        {
            // A background thread without a looper gets null from myLooper, so the answer is false
            // there.
            return Looper.myLooper() == _handler.getLooper();
        }

        @Override
        public void post(Runnable task)
        {
            _handler.post(task);
        }

        @Override
        public void postDelayed(Runnable task, long delay)
        {
            // The delay is in milliseconds, as android's Handler takes it.
            _handler.postDelayed(task, delay);
        }

        @Override
        public void cancel(Runnable task)
        {
            // Only pending posts of this very Runnable object are removed. WifiProvider relies on
            // this to cancel its own scheduled pull by passing itself.
            _handler.removeCallbacks(task);
        }

        private final Handler _handler;
    }

    private static class Mutex implements GMutex
    {
        @Override
        public void block()
        {
            // The lock is reentrant: a thread that blocks twice must unblock twice before any
            // other thread can take it.
            _lock.lock();
        }

        @Override
        public void unblock()
        {
            // ReentrantLock throws IllegalMonitorStateException if the calling thread does not
            // hold the lock.
            _lock.unlock();
        }

        private final ReentrantLock _lock = new ReentrantLock();
    }

    private static class CountingSemaphore implements GSemaphore
    {
        @Override
        public void acquire()
        {
            // An interrupt does not end the wait: the thread keeps waiting, and its interrupt
            // status stays set.
            _semaphore.acquireUninterruptibly();
        }

        @Override
        public void notify(int count)
        {
            // Semaphore.release throws on a negative count. A count of 2 lets two waiting acquire
            // calls through.
            _semaphore.release(count);
        }

        private final Semaphore _semaphore = new Semaphore(0);
    }

    private static class Directory implements GDirectory
    {
        Directory(File dir)
        {
            _dir = dir;
        }

        @Override
        public boolean deleteFile(String filename)
        {
            // delete returns false for a missing file or a non-empty directory.
            return new File(_dir, filename).delete();
        }

        @Override
        public GVector<String> getContents()
        {
            GVector<String> contents = new GVector<String>();
            // list gives null when the directory cannot be read, and then an empty vector is
            // returned.
            String[] names = _dir.list();
            if (null != names)
            {
                for (String name : names)
                {
                    contents.addElement(name);
                }
            }
            return contents;
        }

        @Override
        public boolean hasFile(String filename)
        {
            // A subdirectory with that name gives false.
            return new File(_dir, filename).isFile();
        }

        @Override
        public byte[] readBinary(String filename)
        {
            File file = new File(_dir, filename);
            if (!file.isFile())
            {
                return null;
            }
            InputStream input = null;
            try
            {
                input = new FileInputStream(file);
                // The array is sized from the file's length at this moment.
                byte[] data = new byte[(int)file.length()];
                int offset = 0;
                // One read may return fewer bytes than asked for, so the loop reads until the
                // array is full. If the file shrinks meanwhile, read returns -1 and the rest of
                // the array stays zero.
                while (offset < data.length)
                {
                    int read = input.read(data, offset, data.length - offset);
                    if (read < 0)
                    {
                        break;
                    }
                    offset += read;
                }
                return data;
            }
            catch (IOException e)
            {
                // An I/O failure is logged and turned into null, the same result as a missing
                // file.
                Debug.ex(e, false);
                return null;
            }
            finally
            {
                // The stream is closed on every path, including the early return of data.
                close(input);
            }
        }

        @Override
        public String readText(String filename)
        {
            byte[] data = readBinary(filename);
            // The bytes are decoded as UTF-8 whatever the platform default charset is.
            return (null == data) ? null : new String(data, UTF8);
        }

        @Override
        public boolean writeBinary(String filename, byte[] data, int length)
        {
            OutputStream output = null;
            try
            {
                // FileOutputStream creates the file or truncates an existing one, so the old
                // content is replaced.
                output = new FileOutputStream(new File(_dir, filename));
                // Only the first length bytes are written. A length beyond the array throws
                // IndexOutOfBoundsException, which is not caught here.
                output.write(data, 0, length);
                output.flush();
                return true;
            }
            catch (IOException e)
            {
                Debug.ex(e, false);
                return false;
            }
            finally
            {
                close(output);
            }
        }

        @Override
        public void writeText(String filename, String text)
        {
            byte[] data = Helpers.toByteArray(text);
            // The whole encoded array is written, replacing the file.
            writeBinary(filename, data, data.length);
        }

        private static void close(java.io.Closeable stream)
        {
            if (null != stream)
            {
                // A failed close is ignored, since by then the read or write result has already
                // been decided.
                try
                {
                    stream.close();
                }
                catch (IOException ignore)
                {
                }
            }
        }

        private static final Charset UTF8 = Charset.forName("UTF-8");
        private final File _dir;
    }

    /**
     * Reports the Wi-Fi connection to the Wi-Fi manager on the given handler, on each network
     * change and, while pulling is enabled, at each interval.
     */
    private static class WifiProvider extends BroadcastReceiver implements GWifiProvider, Runnable
    {
        WifiProvider(Context context, GHandler handler)
        {
            _context = context;
            _handler = handler;
        }

        @Override
        public void start(Object listener)
        {
            // A second start while running is ignored and keeps the first listener.
            if (null != _listener)
            {
                return;
            }
            // The listener must be a GWifiManager, or this cast throws ClassCastException.
            _listener = (GWifiManager)listener;
            _context.registerReceiver(this, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }

        @Override
        public void stop()
        {
            // Stop without a start does nothing, which avoids unregisterReceiver throwing for a
            // receiver that was never registered.
            if (null == _listener)
            {
                return;
            }
            // The receiver is removed, then pending pulls are cancelled, then the listener is
            // cleared. A report already posted finds a null listener and does nothing.
            _context.unregisterReceiver(this);
            enablePulling(false, 0);
            _listener = null;
        }

        @Override
        public void enablePulling(boolean enable, int interval)
        {
            // Cancelling first keeps repeated calls from stacking pulls: enablePulling(true,
            // 30000) called twice leaves one pull pending.
            _handler.cancel(this);
            // Disabling, or a zero or negative interval, leaves the interval at 0 or below, so
            // nothing is scheduled and run stops rescheduling.
            _pullInterval = enable ? interval : 0;
            if (_pullInterval > 0)
            {
                _handler.postDelayed(this, _pullInterval);
            }
        }

        /**
         * Null while no Wi-Fi network is connected.
         */
        @Override
        public GWifiInfo getConnectionInfo()
        {
            WifiManager manager = (WifiManager)_context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (null == manager)
            {
                return null;
            }
            WifiInfo info;
            try
            {
                // Without the needed permission, getConnectionInfo throws SecurityException, which
                // is treated as no network.
                info = manager.getConnectionInfo();
            }
            catch (SecurityException e)
            {
                return null;
            }
            // A network id of -1 means the device is not associated with a network. A null BSSID
            // is treated the same way.
            if (null == info || -1 == info.getNetworkId() || null == info.getBSSID())
            {
                return null;
            }
            return new WifiInfoImpl(info.getSSID(), info.getBSSID());
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The intent's contents are ignored. The state is read again on the handler, so the
            // manager is always called on the handler's thread.
            _handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    report();
                }
            });
        }

        // pulling
        @Override
        public void run()
        {
            report();
            // Each pull schedules the next one; enablePulling cancels that pending run, which ends
            // the chain.
            if (_pullInterval > 0)
            {
                _handler.postDelayed(this, _pullInterval);
            }
        }

        private void report()
        {
            // The local copy keeps a stop between the check and the call from turning the listener
            // into null.
            GWifiManager listener = _listener;
            if (null == listener)
            {
                return;
            }
            GWifiInfo info = getConnectionInfo();
            if (null != info)
            {
                listener.connected(info);
            }
            else
            {
                // A missing network and a refused permission are both reported as a disconnect.
                listener.disconnected(null);
            }
        }

        private final Context _context;
        private final GHandler _handler;
        /**
         * This is non-null only between start and stop, and it serves as the running flag.
         */
        private GWifiManager _listener;
        /**
         * Pull interval in milliseconds, 0 while pulling is off.
         */
        private int _pullInterval;
    }

    /**
     * Reads the device calendar: the event instances from an hour ago to 16 hours ahead, each with
     * its organizer and attendees as email invites. Reading runs on the thread pool; the result is
     * handed over on the given handler.
     */
    private static class CalendarProvider implements GCalendarProvider
    {
        CalendarProvider(Context context)
        {
            _context = context;
            _events = new GVector<GCalendarEvent>();
        }

        @Override
        public void start(GCalendarListener listener, GHandler handler)
        {
            // Starting does not read anything; events stay empty until refresh is called.
            _listener = listener;
            _handler = handler;
        }

        @Override
        public void stop()
        {
            // With the handler cleared, a refresh still running drops its result at the handler
            // check, and posted results find no listener.
            _listener = null;
            _handler = null;
        }

        @Override
        public boolean isAuthorized()
        {
            return ApplicationHolder.hasPermission(_context, "android.permission.READ_CALENDAR");
        }

        /**
         * The permission can only be asked for by the app's activity; this reports the current
         * state to the listener.
         */
        @Override
        public void requestAuthorization()
        {
            // Before start or after stop there is no handler, and nothing is reported.
            final GHandler handler = _handler;
            if (null == handler)
            {
                return;
            }
            // The permission is checked on the calling thread; only the report is posted.
            final boolean authorized = isAuthorized();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    GCalendarListener listener = _listener;
                    if (null != listener)
                    {
                        listener.authorizationChanged(authorized);
                    }
                }
            });
        }

        @Override
        public GVector<GCalendarEvent> getEvents()
        {
            // The held vector is replaced, not changed in place, on each refresh, so a reference
            // taken earlier keeps the old events.
            return _events;
        }

        @Override
        public void refresh()
        {
            // Without a handler or the permission, refresh does nothing, and the listener is not
            // told.
            if (null == _handler || !isAuthorized())
            {
                return;
            }
            BrirotoThreadPool.instance().submit(new Runnable()
            {
                @Override
                public void run()
                {
                    // Reading happens on the pool thread; only the swap and the callback go to the
                    // handler.
                    final GVector<GCalendarEvent> events = readEvents();
                    GHandler handler = _handler;
                    if (null == handler)
                    {
                        return;
                    }
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The new list is set on the handler's thread, right before the
                            // listener is told.
                            _events = events;
                            GCalendarListener listener = _listener;
                            if (null != listener)
                            {
                                listener.calendarChanged(CalendarProvider.this);
                            }
                        }
                    });
                }
            });
        }

        private GVector<GCalendarEvent> readEvents()
        {
            GVector<GCalendarEvent> events = new GVector<GCalendarEvent>();
            long now = Concurrent.getTime();
            Cursor cursor = null;
            try
            {
                cursor = Reflection._Instances.query(_context.getContentResolver(), INSTANCE_COLUMNS,
                        now - LOOKBACK, now + DURATION);
                // A null cursor ends the loop at once, which gives an empty list.
                while (null != cursor && cursor.moveToNext())
                {
                    // Column indexes follow INSTANCE_COLUMNS: 0 event_id, 1 title, 2 description,
                    // 3 begin, 4 allDay, 5 eventLocation, 6 organizer. An allDay value of 1
                    // becomes true.
                    long eventId = cursor.getLong(0);
                    String organizer = cursor.getString(6);
                    // The organizer invite has no name; only attendees get a name from their own
                    // query.
                    GInvite organizerInvite = BrirotoFactory.createInvite(2, null, organizer);
                    events.addElement(new CalendarEventData(cursor.getString(1), cursor.getString(2),
                            0 != cursor.getInt(4), cursor.getLong(3), cursor.getString(5), organizerInvite,
                            readAttendees(eventId, organizer)));
                }
            }
            catch (Exception e)
            {
                // Any failure is logged, and the events read before it are still returned.
                Debug.ex(e, false);
            }
            finally
            {
                if (null != cursor)
                {
                    cursor.close();
                }
            }
            return events;
        }

        /**
         * The attendees other than the organizer.
         */
        private GVector<GInvite> readAttendees(long eventId, String organizer)
        {
            GVector<GInvite> attendees = new GVector<GInvite>();
            Cursor cursor = null;
            try
            {
                // Attendees are queried per event id, so each instance row costs one more query.
                cursor = Reflection._Attendees.query(_context.getContentResolver(), eventId, ATTENDEE_COLUMNS);
                while (null != cursor && cursor.moveToNext())
                {
                    String email = cursor.getString(1);
                    // Rows without an email are dropped. So is an email that matches the
                    // organizer, even when only letter case differs.
                    if (Helpers.isEmpty(email) || Helpers.safeEqualsIgnoreCase(email, organizer))
                    {
                        continue;
                    }
                    attendees.addElement(BrirotoFactory.createInvite(2, cursor.getString(0), email));
                }
            }
            catch (Exception e)
            {
                Debug.ex(e, false);
            }
            finally
            {
                if (null != cursor)
                {
                    cursor.close();
                }
            }
            return attendees;
        }

        /**
         * 3,600,000 ms is one hour and 57,600,000 ms is 16 hours, so at time T the window runs
         * from T - 3,600,000 to T + 57,600,000.
         */
        private static final long LOOKBACK = 3600000L;
        private static final long DURATION = 57600000L;
        /**
         * readEvents reads these columns by position, so changing the order means changing its
         * indexes too.
         */
        private static final String[] INSTANCE_COLUMNS = { "event_id", "title", "description", "begin", "allDay",
                "eventLocation", "organizer" };
        private static final String[] ATTENDEE_COLUMNS = { "attendeeName", "attendeeEmail" };

        private final Context _context;
        /**
         * Both are set by start and stop and read from the pool thread and the handler thread,
         * which is why they are volatile.
         */
        private volatile GCalendarListener _listener;
        private volatile GHandler _handler;
        private GVector<GCalendarEvent> _events;
    }
}
