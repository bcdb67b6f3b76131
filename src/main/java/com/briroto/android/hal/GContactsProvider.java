/*
 * Declares a contacts source that is started with a listener and handler, then refreshed,
 * activated and stopped, and that gives people and avatars by person id.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.GPerson;

/**
 * Platform source of the device's contacts.
 */
public interface GContactsProvider
{
    GVector<GPerson> getPeople();

    GDrawable loadAvatar(long idPerson);

    void refresh();

    void setActive(boolean active);

    void start(GContactsListener listener, GHandler handler);

    void stop();
}
