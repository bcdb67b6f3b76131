/*
 * Empty marker interface that declares no methods and extends nothing.
 */
package com.briroto.android.core;

public interface GDrawable
{
}
