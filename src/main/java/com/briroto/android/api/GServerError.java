package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * An error reported by the server.
 */
public interface GServerError extends GCommon
{
}
