package com.briroto.android.api;

import com.briroto.android.core.GPersistable;

/**
 * Limits the times when a trigger may fire.
 */
public interface GTimeConstraint extends GPersistable
{
    /**
     * @return true if the trigger may fire now.
     */
    boolean validate();
}
