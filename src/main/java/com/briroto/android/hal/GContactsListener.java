package com.briroto.android.hal;

/**
 * Told when a GContactsProvider has finished loading its people.
 */
public interface GContactsListener
{
    void contactsProviderUpdateComplete(GContactsProvider provider);
}
