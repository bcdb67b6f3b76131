package com.briroto.android.hal;

/**
 * Maps the library's drawable numbers to the app's resource ids.
 */
public interface GResourceGateway
{
    int getDrawable(int image);
}
