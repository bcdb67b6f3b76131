/*
 * Stores a person's names, company, avatar and contacts behind the GPerson getters. Subclasses
 * fill the protected fields directly, and the static getNormalizedName gives the folded form of a
 * name that the normalized fields can hold.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

/**
 * Base of the people shown in lists with an avatar: names, company, avatar, the normalized forms
 * used for searching, and the person's contacts.
 */
public abstract class AvatarListItem implements GPerson
{
    public AvatarListItem()
    {
    }

    /**
     * Lower case, trimmed, with runs of white space made single spaces. Null stays null.
     */
    public static String getNormalizedName(String name)
    {
        if (null == name)
        {
            return null;
        }
        // Trimming runs first, so leading and trailing runs leave no space behind. For example, "
        // Ann   LEE " becomes "ann lee", and a string of only white space becomes "".
        return name.trim().replaceAll("\\s+", " ").toLowerCase();
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public String getFirstName()
    {
        return firstName;
    }

    @Override
    public String getLastName()
    {
        return lastName;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getCompany()
    {
        return company;
    }

    @Override
    public String getNormalizedFirstName()
    {
        return normalizedFirstName;
    }

    @Override
    public String getNormalizedLastName()
    {
        return normalizedLastName;
    }

    @Override
    public String getNormalizedName()
    {
        return normalizedName;
    }

    @Override
    public String getNormalizedCompany()
    {
        return normalizedCompany;
    }

    @Override
    public GImage getAvatar()
    {
        return avatar;
    }

    @Override
    public GArray<GContact> getContacts()
    {
        // The vector itself is returned, not a copy, so a caller holding it sees later addContact
        // calls.
        return contacts;
    }

    @Override
    public void addContact(GContact contact)
    {
        contacts.addElement(contact);
    }

    protected long id;
    protected String firstName;
    protected String normalizedFirstName;
    protected String lastName;
    protected String normalizedLastName;
    protected String name;
    protected String normalizedName;
    protected String company;
    protected String normalizedCompany;
    protected GImage avatar;
    /**
     * The vector is created with the object, so addContact works before a subclass has set any
     * other field.
     */
    protected GVector<GContact> contacts = new GVector<GContact>();
}
