package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A card: a shared space whose members exchange tickets, objects and messages.
 */
public interface GCard extends GCommon
{
    String getId();
}
