package com.briroto.android.hal;

/**
 * A TCP connection, optionally secured. Events go to the listener given to open.
 */
public interface GSocket
{
    void close();

    void open(String host, String port, boolean secure, GSocketListener listener);

    void write(byte[] data);
}
