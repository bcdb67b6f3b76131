/*
 * Lets an SDK object be compared with any other GCommon object.
 */
package com.briroto.android.core;

public interface GComparable extends GCommon
{
    boolean isEqual(GCommon other);
}
