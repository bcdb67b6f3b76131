package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A chat message text offered by the organization.
 */
public interface GPredefinedMessage extends GCommon
{
    long getId();

    String getMessage();
}
