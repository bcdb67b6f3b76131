package com.briroto.android.hal;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.briroto.android.lib.Debug;

/**
 * Android-specific debugging output.
 */
public class DebugBase
{
    /**
     * Appends the device and memory sections of a diagnostic report.
     */
    public static void appendReport(Context context, StringBuilder sb)
    {
        sb.append("\n\nDevice:");
        sb.append("\nManufacturer:      ").append(Build.MANUFACTURER);
        sb.append("\nModel:             ").append(Build.MODEL);
        sb.append("\nOS Version:        ").append(Build.VERSION.RELEASE);
        sb.append("\nSDK Level:         ").append(Build.VERSION.SDK_INT);
        if (null != context)
        {
            sb.append("\nPackage:           ").append(context.getPackageName());
            sb.append("\nApp Version:       ").append(Platform.getAppVersion(context));
        }

        Runtime runtime = Runtime.getRuntime();
        sb.append("\n\nMemory:");
        sb.append("\nHeap Max:          ").append(runtime.maxMemory() / 1024).append(" KB");
        sb.append("\nHeap Total:        ").append(runtime.totalMemory() / 1024).append(" KB");
        sb.append("\nHeap Free:         ").append(runtime.freeMemory() / 1024).append(" KB");
        if (null != context)
        {
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (null != am)
            {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(info);
                sb.append("\nSystem Available:  ").append(info.availMem / 1024).append(" KB");
                sb.append("\nLow Memory:        ").append(info.lowMemory);
            }
        }
    }

    /**
     * Logs an intent's action, data and extras at trace level.
     */
    public static void dumpIntent(Intent intent)
    {
        if (null == intent || Debug.getLevel() > 1)
        {
            return;
        }
        StringBuilder sb = new StringBuilder(256);
        sb.append("[Intent] action: ").append(intent.getAction());
        sb.append(", data: ").append(intent.getDataString());
        Bundle extras = intent.getExtras();
        if (null != extras)
        {
            for (String key : extras.keySet())
            {
                sb.append(", ").append(key).append('=').append(extras.get(key));
            }
        }
        Debug.log(1, sb.toString());
    }

    /**
     * Logs the heap use at trace level.
     */
    public static void logMemory(Object tag)
    {
        if (Debug.getLevel() > 1)
        {
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        Debug.log(1, "[Memory] " + ((null != tag) ? tag + " " : "") + "used: " + used + " KB, max: "
                + (runtime.maxMemory() / 1024) + " KB");
    }
}
