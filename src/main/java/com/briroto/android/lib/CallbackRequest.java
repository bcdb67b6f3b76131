package com.briroto.android.lib;

/**
 * Fetches the card types: GET cards/types, answering an array of card type objects.
 */
class CallbackRequest extends Request
{
    public CallbackRequest(ResponseListener listener)
    {
        super(listener);
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards/types");
        return false;
    }
}
