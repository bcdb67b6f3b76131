/*
 * Represents a pickup window as start and end time strings. One constructor copies the "start" and
 * "end" values from a primitive as they are. The other splits a text range on "-" and converts
 * each side from 12-hour text to an "H:MM:00" string through parseTime(). Either value can end up
 * null when the input lacks it or cannot be converted.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPickupDay;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class PickupDay implements GPickupDay
{
    private String _start;
    private String _end;

    public PickupDay(GPrimitive prim)
    {
        _start = prim.getString(Helpers.staticString("start"));
        _end   = prim.getString(Helpers.staticString("end"));
    }

    /**
     * Returns null when the text has no 'a' or 'p' marker, or when the hour parses below 1. Hours
     * are not zero-padded, so "9am" becomes "9:00:00".
     */
    private String parseTime(String time)
    {
        final String AM = "am";
        final String PM = "pm";

        // Spaces are removed and the text lowercased first, so "9 AM" and "9am" parse the same
        // way.
        time                = time.replace(" ", "").toLowerCase();
        final String minute = "00";
        String ret          = null;
        int ptA             = time.indexOf(AM.charAt(0));
        int ptP             = time.indexOf(PM.charAt(0));

        if (ptA >= 0 || ptP >= 0)
        {
            // The hour text is everything before the marker: in "5:30pm", ptA is -1 and ptP is 4,
            // giving "5:30".
            int lenHour = (ptA > 0 ? ptA : ptP);
            String hms  = Helpers.substrlen(time, 0, lenHour);
            int pos = hms.indexOf(':');
            long hr = 0;
            String strHr = hms;
            String strMin = minute;
            // With a colon, the minutes are kept as written after it. Without one, the whole text
            // is the hour and the minutes default to "00".
            if (pos > 0)
            {
                strHr  = Helpers.substrlen(hms, 0, pos);
                strMin = Helpers.substr   (hms, pos + 1);
                hr = Helpers.toLong(strHr);
            }
            else
            {
                hr = Helpers.toLong(hms);
            }

            StringBuilder sb = CoreFactory.createStringBuilder(8);
            // Midnight case: "12:30am" gives hr 12 with an am marker, producing "00:30:00".
            if (ptA > 0 && hr == 12)
            {
                sb.append("00");
                sb.append(":");
                sb.append(strMin);
                sb.append(":00");

                ret  = sb.toString();
            }
            else if ((ptA > 0 && hr >= 1) || (ptP > 0 && hr == 12))
            {
                sb.append(strHr);
                sb.append(":");
                sb.append(strMin);
                sb.append(":00");

                ret  = sb.toString();
            }
            else if (ptP > 0 && hr >= 1)
            {
                sb.append(Helpers.toString(hr+12));
                sb.append(":");
                sb.append(strMin);
                sb.append(":00");

                ret  = sb.toString();
            }
        }

        return ret;
    }

    /**
     * Only the first two pieces are used. With fewer than two, both fields stay null. For example,
     * "9am-5:30pm" yields "9:00:00" and "17:30:00".
     */
    public PickupDay(String dateRange)
    {
        final String SEPARATOR = "-";
        final GVector<String> ranges = Helpers.split(dateRange, SEPARATOR);
        if (ranges != null && ranges.size() >= 2)
        {
            _start = parseTime(ranges.at(0));
            _end   = parseTime(ranges.at(1));
        }
    }

    @Override
    public String getStart()
    {
        return _start;
    }

    @Override
    public String getEnd()
    {
        return _end;
    }

}; //class
