/*
 * Request for the card list, built from the fixed "cards" path with no query string; the listener
 * receives the outcome.
 */
package com.briroto.android.lib;

class CardsListRequest extends Request
{
    public CardsListRequest(ResponseListener listener)
    {
        //  Initialize.
        this.listener = listener;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards");
        return false;
    }

    @Override
    public int methodType()
    {
        return 1;
    }
}
