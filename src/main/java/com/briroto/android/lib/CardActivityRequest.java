/*
 * Describes a request for one card's activity list. The constructor stores the listener, the card
 * and the filter values. url() writes the card's activity path and then a query string made only
 * from the filters that are set, and returns whether any were written.
 */
package com.briroto.android.lib;

class CardActivityRequest extends Request
{
    public CardActivityRequest(Request.ResponseListener listener,
                               GCardPrivate card,
                               long fromTs,
                               long toTs,
                               String fromId,
                               String toId,
                               long limit,
                               String sort)
    {
        this.listener = listener;
        this.card = card;
        this.fromTs = fromTs;
        this.toTs = toTs;
        this.fromId = fromId;
        this.toId = toId;
        this.limit = limit;
        this.sort = sort;
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        // The card's id is the only path variable, so a null card fails here before any query text
        // is written.
        sb.append("cards/").append(this.card.getId()).append("/").append("activity");

        // Tracks whether '?' has been written, so the first set filter opens the query and every
        // later one is joined with '&'.
        boolean hasFirstParam = false;

        // For numeric filters -1 means "not set", and for string filters null does. Example:
        // fromTs -1, toTs 500, limit 20 and all others unset gives
        // "cards/<id>/activity?to_ts=500&limit=20".
        if (-1 != this.fromTs)
        {
            sb.append('?');
            hasFirstParam = true;

            sb.append("from_ts=").append(this.fromTs);
        }

        if (-1 != this.toTs)
        {
            sb.append(hasFirstParam ? '&' : '?');
            hasFirstParam = true;

            sb.append("to_ts=").append(this.toTs);
        }

        if (null != this.fromId)
        {
            sb.append(hasFirstParam ? '&' : '?');
            hasFirstParam = true;

            sb.append("from_id=").append(this.fromId);
        }

        if (null != this.toId)
        {
            sb.append(hasFirstParam ? '&' : '?');
            hasFirstParam = true;

            sb.append("to_id=").append(this.toId);
        }

        if (-1 != this.limit)
        {
            sb.append(hasFirstParam ? '&' : '?');
            hasFirstParam = true;

            sb.append("limit=").append(this.limit);
        }

        if (null != this.sort)
        {
            sb.append(hasFirstParam ? '&' : '?');
            hasFirstParam = true;

            sb.append("sort=").append(this.sort);
        }

        // Returns true only when at least one filter was appended; with every filter unset, the
        // URL is the bare activity path.
        return hasFirstParam;
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    private GCardPrivate card;
    private long fromTs;
    private long toTs;
    private String fromId;
    private String toId;
    private long limit;
    private String sort;
}
