/*
 * Sends the given body, serialized to JSON by post(), to the users/self/consent path. Its
 * methodType is 2, while the card requests here return 1.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class ConsentRequest extends Request
{
    public ConsentRequest(Request.ResponseListener listener, GPrimitive body)
    {
        this.listener = listener;
        this.body = body;
    }

    @Override
    public String post()
    {
        return JsonSerializer.toString(this.body);
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("users/self/consent");
        // No query string, so false is returned.
        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private GPrimitive body;
}
