package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * One message sent on a card.
 */
public interface GCardMessage extends GCommon
{
}
