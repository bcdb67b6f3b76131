package com.briroto.android.hal;

import android.content.Context;

/**
 * Holds the application context.
 */
public interface GContextHolder
{
    Context getContext();

    GResourceGateway getResourceGateway();
}
