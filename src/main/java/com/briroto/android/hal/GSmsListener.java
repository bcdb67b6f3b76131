package com.briroto.android.hal;

/**
 * Told how sending an SMS ended.
 */
public interface GSmsListener
{
    void complete(boolean success, int result, String errorDesc, Object data);
}
