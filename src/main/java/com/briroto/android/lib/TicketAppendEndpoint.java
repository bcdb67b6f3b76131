/*
 * Posts ticket data as JSON to tickets/append_data, optionally with an ids query. The body is
 * serialized once and cached. The response is parsed into the TicketResponse that both m_response
 * and result point to, and process applies it only when the status is ok. shouldAdd reports a
 * pending endpoint whose ids and payload keys are covered by a newer one.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

class TicketAppendEndpoint extends BaseEndpoint
{
    public TicketAppendEndpoint(GBrirotoPrivate briroto, String ids, GPrimitive payload)
    {
        m_briroto = briroto;
        m_ids = ids;
        m_payload = payload;

        m_inviteViewersTracking = briroto.isInviteViewersTrackingEnabled();
        m_response = new InvitesRefreshRequest.TicketResponse(m_inviteViewersTracking);
        // result must point to the same object as m_response, because process reads m_response.
        result = m_response;
    }

    public TicketAppendEndpoint(GBrirotoPrivate briroto, String ids, GPrimitive payload, GHashtable<String, GPrimitive> payloads)
    {
        m_briroto = briroto;
        m_ids = ids;
        m_payload = payload;
        m_payloads = payloads;

        m_inviteViewersTracking = briroto.isInviteViewersTrackingEnabled();
        m_response = new InvitesRefreshRequest.TicketResponse(m_inviteViewersTracking);
        result = m_response;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        //  tickets/append_data[?ids=...]
        sb.append("tickets/append_data");
        if (!Helpers.isEmpty(m_ids))
        {
            sb.append("?ids=");
            sb.append(m_ids);
            // Returns true exactly when a query string was appended.
            return true;
        }

        return false;
    }

    @Override
    public String post()
    {
        // Repeat calls return the cached body; an empty serialization is redone on the next call.
        if (!Helpers.isEmpty(m_data))
        {
            return m_data;
        }

        //  Serialize JSON, sizing the buffer by the payload's entry count.
        m_data = JsonSerializer.toString(m_payload, m_payload.size() * 128);

        return m_data;
    }

    @Override
    public boolean process()
    {
        InvitesRefreshRequest.TicketResponse resp = m_response;
        // Any status other than ok makes process return false without applying anything.
        if (resp.status.equals("ok"))
        {
            InvitesRefreshRequest.applyResponse(m_briroto, resp);

            m_briroto.getServerPost().rememberEvents(1024);

            return true;
        }

        return false;
    }

    @Override
    public int shouldAdd(GApiEndpoint newEndpoint)
    {
        //  Only compare similar endpoints.
        int ret = 0;
        if (!(newEndpoint instanceof TicketAppendEndpoint)) return ret;

        //  Declare the similar endpoint.
        TicketAppendEndpoint same = (TicketAppendEndpoint)newEndpoint;

        //  See if this endpoint covers the same data.
        if ((Helpers.safeEquals(m_ids, same.m_ids)) && (m_payloads != null) && (same.m_payloads != null))
        {
            //  Every id of this endpoint must also be in the new endpoint.
            Enumeration<String> sameIds = m_payloads.keys();
            while (sameIds.hasMoreElements())
            {
                String id = sameIds.nextElement();
                if (!same.m_payloads.containsKey(id)) return ret;
            }

            ret = 3;
        }

        return ret;
    }

    @Override
    public void cancel()
    {
        //  Reset the response object.
        m_response = new InvitesRefreshRequest.TicketResponse(m_inviteViewersTracking);
        // A fresh response object discards anything parsed into the previous one, and result is
        // re-pointed so later parsing fills the object that process reads.
        result = m_response;
    }

    protected GBrirotoPrivate m_briroto;
    protected String m_ids;
    protected GPrimitive m_payload;
    protected GHashtable<String, GPrimitive> m_payloads;
    protected InvitesRefreshRequest.TicketResponse m_response;
    private boolean m_inviteViewersTracking;
    private String m_data;
}
