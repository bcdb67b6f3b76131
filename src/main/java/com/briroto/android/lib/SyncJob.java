package com.briroto.android.lib;

/**
 * Fetches the consent the server holds for this user: GET users/self/consent, answering the
 * consent properties ({"id",..} when the server has any).
 */
class SyncJob extends Request
{
    public SyncJob(ResponseListener callback)
    {
        super(callback);
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("users/self/consent");
        return false;
    }
}
