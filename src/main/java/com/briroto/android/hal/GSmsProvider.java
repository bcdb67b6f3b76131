package com.briroto.android.hal;

/**
 * Sends SMS messages from the device.
 */
public interface GSmsProvider
{
    int canDeviceSendSms();

    boolean sendSms(String number, String body, GSmsListener listener);
}
