package com.briroto.android.core;

public interface GPersistable
{
    /**
     * Serializes the object into the given object primitive.
     */
    void encode(GPrimitive primitive, int flags);
}
