/*
 * Request addressed to one trigger by id; for id t1, url appends triggers/t1.
 */
package com.briroto.android.lib;

class TriggerRequest extends Request
{
    private String triggerId;

    public TriggerRequest(ResponseListener listener, String triggerId) {
        this.listener = listener;
        this.triggerId = triggerId;
    }

    @Override
    public int methodType() {
        return 4;
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("triggers/");
        url.append(triggerId);
        return false;
    }
}
