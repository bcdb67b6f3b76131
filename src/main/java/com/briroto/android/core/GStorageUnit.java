/*
 * Holds a single primitive: save writes it, load reads it, and remove deletes it.
 */
package com.briroto.android.core;

/**
 * Stores one primitive.
 */
public interface GStorageUnit
{
    GPrimitive load();

    void save(GPrimitive primitive);

    void remove();
}
