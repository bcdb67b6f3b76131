package com.briroto.android.api;

/**
 * Short name for BrirotoConstants.
 */
public class GC extends BrirotoConstants
{
}
