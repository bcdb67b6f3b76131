/*
 * Builds avatar list entries for people, either by copying every field from a GPerson or from raw
 * name parts, for which it computes the normalized forms itself.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;

public class PersonLocal extends AvatarListItem
{
    public static PersonLocal createPerson(GPerson person)
    {
        PersonLocal p = new PersonLocal();
        p.id = person.getId();
        p.firstName = person.getFirstName();
        p.normalizedFirstName = person.getNormalizedFirstName();
        p.lastName = person.getLastName();
        p.normalizedLastName = person.getNormalizedLastName();
        p.name = person.getName();
        p.normalizedName = person.getNormalizedName();
        p.company = person.getCompany();
        p.normalizedCompany = person.getNormalizedCompany();
        p.avatar = person.getAvatar();
        return p;
    }

    public PersonLocal()
    {
    }

    /**
     * Sets only name and avatar; the id, name parts and all normalized fields keep their defaults.
     */
    public PersonLocal(String name, GImage avatar)
    {
        this.name = name;
        this.avatar = avatar;
    }
    
    /**
     * Each normalized field comes from AvatarListItem.getNormalizedName of its raw value; the
     * avatar stays unset.
     */
    public PersonLocal(long id, String firstName, String lastName, String name, String company) {
        this.id = id;
        this.firstName = firstName;
        this.normalizedFirstName = AvatarListItem.getNormalizedName(firstName);
        this.lastName = lastName;
        this.normalizedLastName = AvatarListItem.getNormalizedName(lastName);
        this.name = name;
        this.normalizedName = AvatarListItem.getNormalizedName(name);
        this.company = company;
        this.normalizedCompany = AvatarListItem.getNormalizedName(company);
    }
}
