package com.briroto.android.lib;

/**
 * Converts one value to another, for the lazy view of MappedArray.
 */
interface Mapper<FROM, TO>
{
    TO map(FROM value);
}
