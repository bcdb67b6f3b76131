/*
 * Receives error strings as an ErrorReporterBase, records them through Debug, and logs a "crash"
 * event on whichever diagnostics manager is attached. install creates the single static instance
 * only when Debug reports signal handlers enabled. Before that, attach and detach do nothing;
 * after it, they change the instance's manager while holding the shared mutex.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.ErrorReporterBase;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

class CrashReporter extends ErrorReporterBase
{
    @Override public synchronized void handle(String error)
    {
        //  Make sure we protect against recursion (if at all possible)
        if (handling)
        {
            return;
        }
        // Set before reporting so that an error raised while reporting re-enters handle and
        // returns at once instead of looping; it is cleared afterwards even when reporting throws,
        // because that exception is caught.
        handling = true;
        try
        {
            //  Track error
            Debug.ex(error, false);
            Debug.reportError(error, Helpers.staticString("err"), true);

            //  Log a crash event with the attached diagnostics manager
            GDiagnosticsManager current = diagnostics;
            if (current != null)
            {
                current.logEvent(Helpers.staticString("crash"));
            }
        }
        catch (Exception e)
        {
            Debug.ex(e, true);
        }
        handling = false;
    }

    public static void install()
    {
        if (instance == null && Debug.areSignalHandlersEnabled())
        {
            instance = new CrashReporter();
        }
    }

    public static void attach(GDiagnosticsManager manager)
    {
        if (instance == null)
        {
            return;
        }
        mutex.block();
        try
        {
            // Only the first attached manager is kept, and a later attach is ignored until detach
            // clears it.
            if (instance.diagnostics == null)
            {
                instance.diagnostics = manager;
            }
        }
        catch (Exception e)
        {
            Debug.ex(e, false);
        }
        mutex.unblock();
    }

    public static void detach(GDiagnosticsManager manager)
    {
        if (instance == null)
        {
            return;
        }
        mutex.block();
        try
        {
            // Clears the field only when the same manager object is passed, so detaching one
            // manager cannot drop another.
            if (instance.diagnostics == manager)
            {
                instance.diagnostics = null;
            }
        }
        catch (Exception e)
        {
            Debug.ex(e, false);
        }
        mutex.unblock();
    }

    ////////////////////////////////////////////////////////////////////////////
    //  CrashReporter -- Private Interface
    ////////////////////////////////////////////////////////////////////////////
    public CrashReporter()
    {
    }

    private static CrashReporter instance;
    private static GMutex mutex = HalFactory.createMutex();
    private GDiagnosticsManager diagnostics;
    private boolean handling = false;
}
