package com.briroto.android.lib;

import com.briroto.android.api.GAction;
import com.briroto.android.core.GPrimitive;

import java.util.Enumeration;

/**
 * The action of a remote trigger, as the server defines it. The server runs the action, so the
 * client keeps its fields as received and writes them back unchanged.
 */
class RemoteAction implements GAction
{
    public RemoteAction()
    {
    }

    public void decode(GPrimitive actionPrimitive)
    {
        _data = actionPrimitive.clone();
    }

    @Override
    public void encode(GPrimitive outPrimitive, int flags)
    {
        if (_data == null)
        {
            return;
        }

        Enumeration<String> keys = _data.getKeys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            GPrimitive value = _data.get(key).clone();
            outPrimitive.put(key, value);
        }
    }

    private GPrimitive _data;
}
