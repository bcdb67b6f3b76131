/*
 * Uploads a batch of locations for tickets as a compact JSON array of arrays and applies the
 * ticket reply. post encodes each location as up to eight numbers: time, latitude and longitude in
 * millionths of a degree, speed in hundredths, bearing, altitude, and horizontal and vertical
 * accuracy. Each number is written as the difference from the previous written entry, and the text
 * is cached in m_body until cancel. url carries the last invite refresh time, the ticket ids and
 * flags read at construction. process applies a reply whose body is "ok".
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class TicketLocationPost
    extends BaseEndpoint
{
    public TicketLocationPost(GBrirotoPrivate briroto,
                              GArray<String> ticketIds,
                              GLinkedList<GLocation> locations)
    {
        m_briroto = briroto;
        m_ticketIds = ticketIds;
        m_locations = locations;
        // These flags are read once, so later setting changes do not affect this request.
        m_siblings = briroto.areSiblingTicketsAllowed();
        m_viewers = m_briroto.isInviteViewersTrackingEnabled();
        m_sharingSpeed = m_briroto.getConfig().isSharingSpeed();
        m_body = null;
        // The handler is built with the same viewers flag that url sends as viewers=true.
        m_pendingResult = new InvitesRefreshRequest.TicketResponse(m_viewers);
        result = m_pendingResult;
        m_lastRefreshTime = m_briroto.getTicketProtocol().getLastInviteRefreshTime();
    }

    @Override
    public void cancel()
    {
        // Clearing m_body makes the next post encode the locations again.
        m_body = null;
        m_pendingResult = new InvitesRefreshRequest.TicketResponse(m_viewers);
        result = m_pendingResult;
    }

    @Override
    public String post()
    {
        if (!Helpers.isEmpty(m_body))
        {
            return m_body;
        }

        // The baseline starts at zero, so the first entry's differences equal its absolute values.
        long[] last = new long[MAX_FIELDS];
        for (int i = 0; i < MAX_FIELDS; ++i)
        {
            last[i] = 0;
        }

        int index = 0;
        int size = m_locations.size();
        StringBuilder body = new StringBuilder(size * 100);
        body.append('[');

        Enumeration<GLocation> iter = m_locations.elements();
        while (iter.hasMoreElements())
        {
            GLocation loc = iter.nextElement();
            long[] entry = new long[MAX_FIELDS];

            long t = loc.getTime();
            // Scaling keeps six decimals and the cast truncates toward zero: latitude 52.1234567
            // gives 52123456.
            long lat = (long) (1E6 * loc.getLatitude());
            long lng = (long) (1E6 * loc.getLongitude());
            long speed = NULL_SENTINEL;
            if (m_sharingSpeed && loc.hasSpeed())
            {
                // Speed is sent only when sharing is enabled, scaled so 3.45 gives 345; otherwise
                // the sentinel makes it null.
                speed = (long)(100.0f * loc.getSpeed());
            }
            long bear = loc.hasBearing() ? (long) loc.getBearing() : NULL_SENTINEL;
            long alt = loc.hasAltitude() ? (long) loc.getAltitude() : NULL_SENTINEL;
            long acc = loc.hasHAccuracy() ? (long) loc.getHAccuracy() : NULL_SENTINEL;
            long vac = loc.hasVAccuracy() ? (long) loc.getVAccuracy() : NULL_SENTINEL;

            entry[0] = t;
            entry[1] = lat;
            entry[2] = lng;
            entry[3] = speed;
            entry[4] = bear;
            entry[5] = alt;
            entry[6] = acc;
            entry[7] = vac;

            // Make sure to hit start/final locations.
            if ((0 == index || (size - 1) == index))
            {
                // Force it!
            }
            else
            {
                // An entry equal to the last written one in every field except time (index 0) is
                // dropped, so a stationary run shrinks to its first and last points. A dropped
                // entry does not update last, so the next difference is taken against the last
                // written entry.
                boolean diff = false;
                for (int i = 1; i < MAX_FIELDS; ++i)
                {
                    if (last[i] != entry[i])
                    {
                        diff = true;
                        break;
                    }
                }
                if (!diff)
                {
                    index++;
                    continue;
                }
            }

            // Look for trailing null values.
            int end = -1;
            // end is the index of the last present field, so trailing absent fields are left out.
            // For example, an entry with only time, latitude and longitude writes three numbers.
            for (int i = MAX_FIELDS - 1; i >= 0; --i)
            {
                if (NULL_SENTINEL != entry[i])
                {
                    end = i;
                    break;
                }
            }

            body.append('[');
            for (int i = 0; i <= end; ++i)
            {
                long value = entry[i];
                if (NULL_SENTINEL != value)
                {
                    long lastValue = last[i];
                    if (NULL_SENTINEL != lastValue)
                    {
                        // Example: latitude 52123456 written after 52123400 becomes 56. Time is
                        // differenced the same way.
                        long diff = value - lastValue;
                        body.append(diff);
                    }
                    else
                    {
                        // A present value that follows an absent one is written in full, because
                        // there is no base to subtract.
                        body.append(value);
                    }
                }
                else
                {
                    body.append("null");
                }
                if (end != i)
                {
                    body.append(',');
                }
            }
            body.append(']');
            // The final location is forced through, so the array never ends with a trailing comma.
            if (index != size - 1)
            {
                body.append(',');
            }

            // Updated only for entries that were written.
            for (int i = 0; i < MAX_FIELDS; ++i)
            {
                last[i] = entry[i];
            }

            index++;
        }
        body.append(']');
        m_body = body.toString();
        return m_body;
    }

    @Override
    public int methodType()
    {
        return TYPE_POST;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tickets/append_location?since=");
        // since is always written, so the query string starts here and url returns true.
        url.append(m_lastRefreshTime);

        // expired=true is added only when the last refresh time is nonzero.
        if (0 != m_lastRefreshTime)
        {
            url.append("&expired=true");
        }

        if ((null != m_ticketIds) && (m_ticketIds.length() > 0))
        {
            url.append("&ids=");

            int size = m_ticketIds.length();
            for (int i = 0; i < size; i++)
            {
                // Ids are joined by commas without encoding: ids a and b give ids=a,b.
                url.append(m_ticketIds.at(i));
                if (i + 1 < size)
                {
                    url.append(",");
                }
            }
        }

        if (m_siblings)
        {
            url.append("&siblings=true");
        }

        if (m_viewers)
        {
            url.append("&viewers=true");
        }

        return true;
    }

    @Override
    public boolean process()
    {
        if (m_pendingResult.body.equals("ok"))
        {
            // On success the reply is applied the same way as an invite refresh, and then events
            // with code 512 are remembered on the server post.
            InvitesRefreshRequest.applyTicketResponse(m_briroto, m_pendingResult);
            m_briroto.getServerPost().rememberEvents(512);
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public int shouldAdd(GApiEndpoint endpoint)
    {
        if (endpoint instanceof InvitesRefreshRequest)
        {
            // Returns 4 for an InvitesRefreshRequest and 0 for any other endpoint, the same as
            // BaseEndpoint's default.
            return 4;
        }
        return 0;
    }

    //---------------------------------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------------------------------

    private GBrirotoPrivate m_briroto;
    private GArray<String> m_ticketIds;
    private GLinkedList<GLocation> m_locations;
    private InvitesRefreshRequest.TicketResponse m_pendingResult;
    private String m_body;
    private long m_lastRefreshTime;
    private boolean m_siblings;
    private boolean m_viewers;
    private boolean m_sharingSpeed;
}
