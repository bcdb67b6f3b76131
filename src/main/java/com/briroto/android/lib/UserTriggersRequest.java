/*
 * Request for the current user's triggers path, using method type 1 and keeping the given response
 * listener.
 */
package com.briroto.android.lib;

class UserTriggersRequest extends Request
{
    public UserTriggersRequest(ResponseListener listener)
    {
        this.listener = listener;
    }

    public boolean url(StringBuilder path)
    {
        path.append("users/self/triggers");
        return false;
    }

    public int methodType()
    {
        return 1;
    }
}
