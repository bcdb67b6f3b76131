/*
 * Posts a push's echo string back to the server, and counts the call as a success only when the
 * answer's status is ok. The body is built when post() is called, and cancel puts a fresh
 * ServerResponse in place.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Confirms that a push reached the device by sending its echo data back: POST
 * users/self/push_echo with {"data":..}.
 */
class EchoPushRequest extends BaseEndpoint
{
    public EchoPushRequest(GBrirotoPrivate briroto, String echo)
    {
        m_echo = echo;
        // Both fields name one object, so process reads whatever response is written into result.
        result = m_response = new ServerResponse();
    }

    @Override
    public void cancel()
    {
        // A new response object, so nothing from the cancelled attempt is seen by process.
        result = m_response = new ServerResponse();
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("users/self/push_echo");
        return false;
    }

    @Override
    public String post()
    {
        GPrimitive body = new Primitive(2);
        body.put(Helpers.staticString("data"), m_echo);
        return JsonSerializer.toString(body);
    }

    @Override
    public boolean process()
    {
        // Any status other than ok makes process report failure.
        return m_response.status.equals("ok");
    }

    private String m_echo;
    private ServerResponse m_response;
}
