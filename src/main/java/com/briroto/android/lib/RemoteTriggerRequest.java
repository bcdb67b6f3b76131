package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Registers a trigger with the server: POST users/self/triggers with the encoded trigger,
 * answering the trigger as stored.
 */
class RemoteTriggerRequest extends Request
{
    public RemoteTriggerRequest(ResponseListener callback, GPrimitive trigger)
    {
        super(callback);
        m_trigger = trigger;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("users/self/triggers");
        return false;
    }

    @Override
    public String post()
    {
        return JsonSerializer.toString(m_trigger);
    }

    private GPrimitive m_trigger;
}
