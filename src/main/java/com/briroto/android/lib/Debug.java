package com.briroto.android.lib;

import android.util.Log;

import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * SDK logging. Levels: 1 trace, 2 verbose, 3 debug, 4 info, 5 warning, 6 error, 7 and up nothing.
 * A message is written when its level is at or above the console level and, while remote logging
 * is on, goes with the diagnostics upload when at or above the remote level.
 */
public class Debug
{
    private static final String TAG = "Briroto";

    /**
     * Android's line limit is about 4000 characters; longer dumps are cut into pieces.
     */
    private static final int CHUNK = 3000;

    private static int _level = 4;
    // 3 (debug), as turning remote logging on picks, also for when the config turns it on.
    private static int _remoteLevel = 3;
    private static DiagnosticsManager _remote;
    private static boolean _signalHandlersEnabled = true;
    private static String _userName;
    private static volatile String _consent;

    /**
     * Keeps the context holder that error reports read the device from.
     */
    public static void init(GContextHolder holder)
    {
        if (null != holder)
        {
            DiagnosticReport.holder = holder;
        }
    }

    public static void setLevels(int level, int remoteLevel)
    {
        _level = level;
        _remoteLevel = remoteLevel;
    }

    /**
     * The running diagnostics manager, which keeps the lines at or above the remote level; null
     * when none runs.
     */
    static void setRemote(DiagnosticsManager remote)
    {
        _remote = remote;
    }

    public static int getLevel()
    {
        return _level;
    }

    public static int getDebugLoggingLevel()
    {
        return _level;
    }

    public static void log(int level, String msg)
    {
        DiagnosticsManager remote = _remote;
        if ((level >= _remoteLevel) && (null != remote)
                && !BrirotoConstants.USER_CONSENT_NO().equals(_consent))
        {
            remote.logLine(level, Helpers.safeStr(msg));
        }
        if (level < _level)
        {
            return;
        }
        Log.println(priority(level), TAG, Helpers.safeStr(msg));
    }

    /**
     * Logs an exception as a warning. With report set it also goes out as an error report.
     */
    public static void ex(Throwable t, boolean report)
    {
        if (null == t)
        {
            return;
        }
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        String trace = writer.toString();
        log(5, "[Exception] " + trace);
        if (report)
        {
            reportError(trace, "ex", false);
        }
    }

    public static void ex(String error, boolean report)
    {
        log(5, "[Exception] " + error);
        if (report)
        {
            reportError(error, "ex", false);
        }
    }

    /**
     * Writes an error report: the device facts (once a context holder is known), the error and
     * the account. type names the kind of report ("err", "ex" ...); crash marks a report written
     * for an uncaught exception.
     */
    public static void reportError(String error, String type, boolean crash)
    {
        String info = (null != _userName) ? ("\nAccount: " + _userName) : null;
        String name = (crash ? "crash_" : "report_") + Helpers.safeStr(type);
        String report;
        if (null != DiagnosticReport.holder)
        {
            report = DiagnosticReport.buildReport(name, Concurrent.getTime(), error, info);
        }
        else
        {
            report = name + ": " + Helpers.safeStr(error) + Helpers.safeStr(info);
        }
        Log.println(Log.ERROR, TAG, report);
    }

    public static void setUserInfo(String userName, Object email, Object phone, Object extra)
    {
        _userName = userName;
    }

    /**
     * Keeps the user's consent; while it is "no", no line is kept for the diagnostics upload.
     */
    public static void updateLoggingConsent(String consent)
    {
        _consent = consent;
    }

    public static boolean areSignalHandlersEnabled()
    {
        return _signalHandlersEnabled;
    }

    public static void setSignalHandlersEnabled(boolean enabled)
    {
        _signalHandlersEnabled = enabled;
    }

    public static void dumpLocation(GLocation location)
    {
        if (_level > 1 || null == location)
        {
            return;
        }
        log(1, "[Location] lat: " + location.getLatitude() + ", lng: " + location.getLongitude()
                + ", acc: " + location.getHAccuracy() + ", speed: " + location.getSpeed()
                + ", time: " + location.getTime());
    }

    public static void dumpPackets(String packets)
    {
        if (_level > 2 || null == packets)
        {
            return;
        }
        for (int start = 0; start < packets.length(); start += CHUNK)
        {
            log(2, packets.substring(start, Math.min(packets.length(), start + CHUNK)));
        }
    }

    private static int priority(int level)
    {
        if (level <= 2)
        {
            return Log.VERBOSE;
        }
        if (level >= 6)
        {
            return Log.ERROR;
        }
        // 3 debug, 4 info, 5 warn
        return level;
    }
}
