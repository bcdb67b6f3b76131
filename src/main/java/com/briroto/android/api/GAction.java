package com.briroto.android.api;

import com.briroto.android.core.GPersistable;

/**
 * What a remote trigger does when it fires.
 */
public interface GAction extends GPersistable
{
}
