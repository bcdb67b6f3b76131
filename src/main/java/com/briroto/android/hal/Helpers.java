package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.api.R;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.json.JsonSerializer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Collections;

/**
 * Static helpers shared by every layer: strings, conversions, null-safe comparisons and logging
 * shortcuts.
 */
public class Helpers
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    //==================================================================
    //  Objects
    //==================================================================

    /**
     * Hands an object out to a listener or a callee under the type the callee expects.
     */
    @SuppressWarnings("unchecked")
    public static <T> T wrapThis(Object obj)
    {
        return (T)obj;
    }

    /**
     * Lets a for-each run over a collection that may be null.
     */
    public static <T> Iterable<T> emptyIfNull(Iterable<T> iterable)
    {
        if (null == iterable)
        {
            return Collections.<T>emptyList();
        }
        return iterable;
    }

    public static boolean safeEquals(Object a, Object b)
    {
        if (a == b)
        {
            return true;
        }
        if (null == a || null == b)
        {
            return false;
        }
        return a.equals(b);
    }

    public static boolean safeEqualsIgnoreCase(String a, String b)
    {
        if (a == b)
        {
            return true;
        }
        if (null == a || null == b)
        {
            return false;
        }
        return a.equalsIgnoreCase(b);
    }

    //==================================================================
    //  Strings
    //==================================================================

    /**
     * Marks a string literal of the library's own.
     */
    public static String staticString(String str)
    {
        return str;
    }

    public static String emptyString()
    {
        return "";
    }

    public static boolean isEmpty(String str)
    {
        return (null == str) || (0 == str.length());
    }

    /**
     * Null gives "", anything else its text.
     */
    public static String safeStr(Object obj)
    {
        return (null == obj) ? "" : obj.toString();
    }

    public static String toString(long value)
    {
        return Long.toString(value);
    }

    public static String toString(double value)
    {
        return Double.toString(value);
    }

    public static String toString(boolean value)
    {
        return value ? "true" : "false";
    }

    /**
     * Text from index begin to the end; null when str is null or begin is out of range.
     */
    public static String substr(String str, int begin)
    {
        if (null == str || begin < 0 || begin > str.length())
        {
            return null;
        }
        return str.substring(begin);
    }

    /**
     * Text from index begin up to (not including) index end; null when out of range.
     */
    public static String substrend(String str, int begin, int end)
    {
        if (null == str || begin < 0 || end < begin || end > str.length())
        {
            return null;
        }
        return str.substring(begin, end);
    }

    /**
     * At most length characters from index begin; shorter text gives what there is.
     */
    public static String substrlen(String str, int begin, int length)
    {
        if (null == str || begin < 0 || begin > str.length())
        {
            return null;
        }
        int end = begin + Math.max(Math.min(length, str.length() - begin), 0);
        if (end > str.length())
        {
            end = str.length();
        }
        return str.substring(begin, end);
    }

    /**
     * Splits at each occurrence of separator; empty parts are kept. Null text gives null.
     */
    public static GVector<String> split(String str, String separator)
    {
        if (null == str)
        {
            return null;
        }
        GVector<String> parts = new GVector<String>();
        if (isEmpty(separator))
        {
            parts.addElement(str);
            return parts;
        }
        int start = 0;
        int pos;
        while ((pos = str.indexOf(separator, start)) >= 0)
        {
            parts.addElement(str.substring(start, pos));
            start = pos + separator.length();
        }
        parts.addElement(str.substring(start));
        return parts;
    }

    public static GVector<String> strSplit(String str, char separator)
    {
        return split(str, String.valueOf(separator));
    }

    /**
     * Keeps the digits of a phone number, and a leading '+'.
     */
    public static String getDigitsString(String number)
    {
        if (null == number)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(number.length());
        for (int ii = 0; ii < number.length(); ++ii)
        {
            char ch = number.charAt(ii);
            if ((ch >= '0' && ch <= '9') || (ch == '+' && sb.length() == 0))
            {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Accepts "#RGB", "#RRGGBB" and "#AARRGGBB".
     */
    public static boolean isValidHexColor(String color)
    {
        if (null == color)
        {
            return false;
        }
        return color.matches("#([0-9a-fA-F]{3}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
    }

    /**
     * Trims a URL; empty text gives null.
     */
    public static String cleanUrl(String url)
    {
        if (null == url)
        {
            return null;
        }
        String trimmed = url.trim();
        return (0 == trimmed.length()) ? null : trimmed;
    }

    /**
     * Escapes text for use inside a JSON string (without the quotes).
     */
    public static String jsonEncode(String str)
    {
        if (null == str)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length() + 16);
        for (int ii = 0; ii < str.length(); ++ii)
        {
            char ch = str.charAt(ii);
            switch (ch)
            {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (ch < 0x20)
                    {
                        sb.append(String.format("\\u%04x", (int)ch));
                    }
                    else
                    {
                        sb.append(ch);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    public static String urlEncode(String str)
    {
        if (null == str)
        {
            return null;
        }
        try
        {
            // URLEncoder writes form encoding; spaces become %20 in URLs.
            return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            return str;
        }
    }

    public static String urlDecode(String str)
    {
        if (null == str)
        {
            return null;
        }
        try
        {
            return URLDecoder.decode(str, "UTF-8");
        }
        catch (Exception e)
        {
            // malformed escapes
            return str;
        }
    }

    /**
     * Turns a URL into a file name: the hex SHA-1 of the URL.
     */
    public static String filenameEncode(String url)
    {
        if (null == url)
        {
            return null;
        }
        byte[] digest = Platform.sha1Bytes(url);
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest)
        {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * A duration for display: "h:mm" below a day, the day count from a day up. With roundUp a
     * partial minute counts as a whole one.
     */
    public static String formatDuration(Context context, long millis, boolean roundUp)
    {
        if (millis < 0)
        {
            millis = 0;
        }
        long minutes = millis / 60000;
        if (roundUp && (millis % 60000) != 0)
        {
            ++minutes;
        }
        long days = minutes / (24 * 60);
        if (days > 0)
        {
            return context.getResources().getQuantityString(R.plurals.common_days_1d, (int)days, (int)days);
        }
        return String.format("%d:%02d", minutes / 60, minutes % 60);
    }

    //==================================================================
    //  Conversions
    //==================================================================

    public static byte[] toByteArray(String str)
    {
        return (null == str) ? new byte[0] : str.getBytes(UTF8);
    }

    public static void copyByteArray(byte[] source, int sourceOffset, byte[] dest, int destOffset, int length)
    {
        System.arraycopy(source, sourceOffset, dest, destOffset, length);
    }

    /**
     * Bad or missing text gives 0.
     */
    public static int parseInt(String str)
    {
        return (int)toLong(str);
    }

    /**
     * Bad or missing text gives 0; a decimal number is cut toward zero.
     */
    public static long toLong(String str)
    {
        if (isEmpty(str))
        {
            return 0;
        }
        String text = str.trim();
        try
        {
            return Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            try
            {
                return (long)Double.parseDouble(text);
            }
            catch (NumberFormatException e2)
            {
                return 0;
            }
        }
    }

    /**
     * Bad or missing text gives 0.
     */
    public static double toDouble(String str)
    {
        if (isEmpty(str))
        {
            return 0;
        }
        try
        {
            return Double.parseDouble(str.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    //==================================================================
    //  Logging
    //==================================================================

    public static void log(int level, String msg)
    {
        Debug.log(level, msg);
    }

    public static void logTODO()
    {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String where = (stack.length > 3) ? stack[3].toString() : "";
        Debug.log(3, "[TODO] not implemented: " + where);
    }

    public static void dumpPackets(String packets)
    {
        Debug.dumpPackets(packets);
    }

    public static int getDebugLevel()
    {
        return Debug.getLevel();
    }

    public static void initDebug(GContextHolder holder)
    {
        Debug.init(holder);
    }

    public static void overrideLoggingLevels(int debugLevel, int remoteLevel)
    {
        Debug.setLevels(debugLevel, remoteLevel);
    }

    /**
     * Reports an unexpected condition, with its data, as an error.
     */
    public static void reportCondition(String condition, GPrimitive data)
    {
        String details = (null == data) ? "" : JsonSerializer.toString(data);
        Debug.reportError(condition, details, false);
    }
}
