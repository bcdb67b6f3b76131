package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GCommon;

/**
 * A message the server posted for the user, and who it is from.
 */
public interface GUserMessage extends GCommon
{
    GUser getUser();

    GDataRow getMessage();
}
