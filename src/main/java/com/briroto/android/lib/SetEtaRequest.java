package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Request class for setting the ETA of a driver on a pickup.
 */
class SetEtaRequest extends Request
{
    /**
     * Invite code identifying the specific driver pickup.
     */
    private String requestInviteCode;

    /**
     * Foreign id.
     */
    private String foreignId;

    /**
     * ETA of the driver in minutes.
     */
    private long etaMinutes;

    /**
     * Returns the post data (JSON formatted).
     */
    @Override
    public String post()
    {
        GPrimitive json = new Primitive(2);

        // A non-empty foreignId takes precedence, and requestInviteCode is then not sent. If
        // foreignId is empty, request_invite_code is sent with whatever value it holds.
        if (!Helpers.isEmpty(foreignId))
        {
            json.put(Helpers.staticString("foreign_id"), foreignId);
        }
        else
        {
            json.put(Helpers.staticString("request_invite_code"), requestInviteCode);
        }

        // eta_minutes is always included, even when it is zero or negative.
        json.put(Helpers.staticString("eta_minutes"), etaMinutes);
        return JsonSerializer.toString(json);
    }

    /**
     * Constructs the sub url to access resource.
     *
     * @param out String buffer to place the url in.
     *
     * @return false
     */
    @Override
    public boolean url(StringBuilder out)
    {
        out.append("pickup/set_eta");
        return false;
    }

    /**
     * Constructor.
     *
     * @param listener         Listener for response from request.
     *
     * @param requestInviteCode    Unique id of driver relationship with request,
     *                             or null if using foreign id.
     *
     * @param foreignId        Foreign ID, or null/empty if using request code.
     *
     * @param etaMinutes        ETA of the driver in minutes.
     */
    public SetEtaRequest(ResponseListener listener, String requestInviteCode, String foreignId, long etaMinutes)
    {
        // listener is the inherited field. The implicit base constructor has already set the
        // default response.
        this.listener = listener;
        this.requestInviteCode = requestInviteCode;
        this.foreignId = foreignId;
        this.etaMinutes = etaMinutes;
    }

    /**
     * Indicates what kind of HTTP request should be performed.
     *
     * @return Request type.
     */
    @Override
    public int methodType()
    {
        return 2;
    }
}
