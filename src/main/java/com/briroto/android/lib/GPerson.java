package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * A person from the device contacts or the user list: names, company and avatar, the normalized
 * forms used for searching, and the person's contacts.
 */
public interface GPerson extends GCommon
{
    long getId();
    String getName();
    String getFirstName();
    String getLastName();
    String getCompany();
    GImage getAvatar();

    String getNormalizedName();
    String getNormalizedFirstName();
    String getNormalizedLastName();
    String getNormalizedCompany();

    GArray<GContact> getContacts();
    void addContact(GContact contact);
}
