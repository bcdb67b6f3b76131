package com.briroto.android.lib;

/**
 *  Basic GContact implementation.
 */
abstract class BaseContact implements GContact
{
}
