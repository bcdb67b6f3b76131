/*
 * Builds text for diagnostic reports from platform queries and four static fields. buildAppParams
 * makes an '&'-joined query string describing the app, device, time zone and locale.
 * buildRequestId joins similar values with underscores into one identifier. buildReport writes a
 * multi-line property report, and buildPlatformDump describes each platform instance. The static
 * fields are shared state set from outside. holder must be non-null before buildReport runs, while
 * buildRequestId substitutes a fallback text when deviceId is null.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.DebugBase;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

class DiagnosticReport
{
    public static String buildAppParams(GContextHolder holder)
    {
        StringBuilder sb = new StringBuilder(512);
        sb.append("app=").append(Helpers.urlEncode(Platform.getAppName(holder.getContext())));
        sb.append("&ver=").append(Platform.getAppVersion(holder.getContext()));
        sb.append("&api=2.109.300");
        sb.append("&os=").append(Platform.getOsName());
        sb.append("&osver=").append(Platform.getOsVersion());
        sb.append("&device=").append(Helpers.urlEncode(Platform.getDeviceName()));
        sb.append("&build=").append(StaticConfig.BUILD_NAME);

        // The offset is converted to whole minutes and then split into absolute hours and minutes,
        // with the sign taken from the original value. Example: -12600 gives val -210, hours 3,
        // minutes 30, written as "-03:30". -1800 gives hours 0 but still writes "-00:30", because
        // the sign test uses tmpTime and not hours.
        long tmpTime = Platform.secondsFromGMT();
        long val = tmpTime / 60L;
        long hours = Math.abs(val / 60L);
        long minutes = Math.abs(val % 60L);

        sb.append("&tz=");
        if (tmpTime < 0L)
        {
            sb.append('-');
        }
        // Zero padding keeps both fields two digits wide. Positive offsets get no '+', so 19800 is
        // written as "05:30".
        if (hours < 10L)
        {
            sb.append('0');
        }
        sb.append(hours);
        sb.append(':');
        if (minutes < 10L)
        {
            sb.append('0');
        }
        sb.append(minutes);
        sb.append("&locale=").append(Helpers.urlEncode(Platform.getLanguage()));
        sb.append("&region=").append(Helpers.urlEncode(Platform.getRegion()));

        return sb.toString();
    }

    public static String buildRequestId(GContextHolder holder, long startTime, boolean isRelease)
    {
        StringBuilder sb = new StringBuilder(256);
        // The identifier starts with the formatted start time and a random hex part, so two ids
        // from the same device and build still differ.
        sb.append(Platform.timeToString(startTime));
        sb.append('_').append(Platform.getRandom4Hex());
        // A fallback text stands in when deviceId has not been set.
        sb.append('_').append((DiagnosticReport.deviceId != null) ? DiagnosticReport.deviceId : Helpers.staticString("unknown-device-id"));
        sb.append('_').append(StaticConfig.BUILD_NAME);
        sb.append("_2.109_300");
        // The single letter R or D records the isRelease flag passed in by the caller.
        if (isRelease)
        {
            sb.append("_R_");
        }
        else
        {
            sb.append("_D_");
        }
        sb.append(Helpers.urlEncode(Platform.getLanguage()));
        sb.append('_').append(Platform.getOsVersion());
        sb.append('_').append(Platform.getDeviceBrand());
        sb.append('_').append(Platform.getDeviceModel());
        return sb.toString();
    }

    public static String buildReport(String reportName, long startTime, String error, String additionalInfo)
    {
        StringBuilder sb = new StringBuilder(10240);

        // Only the prefix that substrlen cuts from the key goes into the report, and "..." is
        // appended after it.
        String apiKeyUrlEncoded = Helpers.substrlen(Helpers.safeStr(DiagnosticReport.appKey), 0, 6);

        sb.append("Properties:\nReport Name:       ");
        sb.append(reportName);
        sb.append("\nBase Url:          ").append(Helpers.safeStr(DiagnosticReport.baseUrl));
        sb.append("\nApplication Key:   ").append(apiKeyUrlEncoded);
        sb.append("...\n");
        sb.append("Api Version:       ").append("2.109.300");
        sb.append("\nApi Version Full:  ").append("2.109.300").append(".").append("0");
        sb.append(".").append("0").append(".").append("0");
        sb.append("\nApp Build Name:    ").append(StaticConfig.BUILD_NAME);

        // DebugBase appends its own lines using the context from holder; with holder unset, this
        // line throws a NullPointerException.
        DebugBase.appendReport(DiagnosticReport.holder.getContext(), sb);

        // The runtime and details sections are added only when their text is non-empty, so a
        // report may consist of the properties block alone.
        if (!Helpers.isEmpty(error))
        {
            sb.append("\n\nRuntime:");
            sb.append(error);
        }

        if (!Helpers.isEmpty(additionalInfo))
        {
            sb.append("\n\nError Details:");
            sb.append(additionalInfo);
        }

        return sb.toString();
    }

    public static String buildPlatformDump(GVector<GBrirotoPrivate> platformsList, boolean isCrash)
    {
        // A null or empty list yields a fixed one-line message instead of an empty string.
        if ((platformsList == null) || (platformsList.size() == 0))
        {
            return Helpers.staticString("\nNo platforms found");
        }

        int count = 0;
        // The current time is read once, so every duration in the dump is measured against the
        // same moment.
        long currentTime = Concurrent.getTime();
        StringBuilder sb = new StringBuilder(10240);
        int platformsCount = platformsList.size();
        GBrirotoPrivate platform;
        while (count < platformsCount)
        {
            platform = platformsList.elementAt(count);
            // A platform that is not started gets one line, and its config is never read.
            if (!platform.isStarted())
            {
                sb.append("\nNot started platform found");
            }
            else
            {
                GConfigPrivate config = (GConfigPrivate)platform.getConfig();

                sb.append("\nConfig:            ").append(JsonSerializer.toString(config.getContents()));
                sb.append("\nDevice Id:         ").append(Helpers.safeStr(config.getDeviceId()));

                GPrimitive accountsList = config.getAccounts();
                if ((accountsList != null) && (accountsList.size() != 0))
                {
                    // The accounts summary keeps only each account's "un" value under its key, and
                    // skips keys whose account is null.
                    GPrimitive accounts = new Primitive(2);
                    Enumeration<String> e = accountsList.getKeys();
                    while (e.hasMoreElements())
                    {
                        String key = e.nextElement();
                        GPrimitive account = accountsList.get(key);
                        if (account == null)
                        {
                            continue;
                        }
                        String un = account.getString(Helpers.staticString("un"));
                        accounts.put(key, un);
                    }
                    sb.append("\nAccounts:          ").append(JsonSerializer.toString(accounts));
                }

                GCorrectedTime time = platform.getCorrectedTime();
                if (time != null)
                {
                    // Lifetime and state duration are time differences divided by 1000 with
                    // integer division. Example: a difference of 90500 prints 90.
                    sb.append("\nLifetime:          ").append(((currentTime - time.getPlatformStartTime()) / 1000L));
                    sb.append("\nSwitches:          ").append(time.getStateChangesCount());
                    sb.append("\nState:             ").append((platform.isActive()) ? "active" : "passive");
                    sb.append("\nState Duration:    ").append(((currentTime - time.getLastStateChangeTime()) / 1000L));
                }

                // Ticket details appear only in crash dumps.
                if (isCrash)
                {
                    GHistoryManager historyManager = platform.getHistoryManager();
                    if (historyManager != null)
                    {
                        GArray<GTicket> tickets = historyManager.getTickets();
                        if (tickets != null)
                        {
                            int ticketsCount = tickets.length();
                            if (ticketsCount != 0)
                            {
                                // The full ticket count is printed, but only the first three
                                // tickets are listed below it.
                                sb.append("\nTickets Count:     ").append(ticketsCount);
                                sb.append("\nTickets:          ");

                                ticketsCount = Math.min(ticketsCount, 3);

                                for (int j = 0; j < ticketsCount; j++)
                                {
                                    GTicket ticket = tickets.at(j);
                                    if (ticket != null)
                                    {
                                        GArray<GInvite> invites = ticket.getInvites();
                                        if ((invites != null) && (invites.length() != 0))
                                        {
                                            // Each listed ticket contributes only its first
                                            // invite's code, and only when that code is non-empty.
                                            GInvite invite = invites.at(0);
                                            if (invite != null)
                                            {
                                                String inviteCode = invite.getCode();
                                                if (!Helpers.isEmpty(inviteCode))
                                                {
                                                    sb.append(' ').append(inviteCode);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            count++;
        }

        return sb.toString();
    }

    /**
     * These static fields are set from outside this class and read by the builders; they are
     * shared by every caller.
     */
    static public String baseUrl;
    static public String appKey;
    static public String deviceId;
    static public GContextHolder holder;
}
