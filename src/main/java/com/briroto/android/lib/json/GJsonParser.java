/*
 * Adds nothing to GJsonHandlerStack; a parser is driven through its handler stack.
 */
package com.briroto.android.lib.json;

public interface GJsonParser extends GJsonHandlerStack
{
}
