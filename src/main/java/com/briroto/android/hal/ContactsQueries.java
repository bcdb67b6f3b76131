package com.briroto.android.hal;

import android.net.Uri;
import android.provider.ContactsContract;

/**
 * URIs, projections, selections and sort orders of the three contact data queries that
 * DeviceContactsProvider merges. Each projection has the same column order:
 * 0 contact id, 1 display name, 2 first name, 3 last name, 4 numeric type, 5 type label, 6 value.
 * Each query is sorted by contact id, which the merge relies on.
 */
class ContactsQueries
{
    public static Uri      phoneUri;
    public static String[] phoneProjection;
    public static String   phoneSortOrder;

    public static Uri      emailUri;
    public static String[] emailProjection;
    public static String   emailSelection;
    public static String   emailSortOrder;

    public static Uri      postalUri;
    public static String[] postalProjection;
    public static String   postalSelection;
    public static String   postalSortOrder;

    /**
     * Data rows carry no given and family name of their contact, so the display name in its
     * primary ("Given Family") and alternative ("Family, Given") forms stands in for the first and
     * last name: each begins with the name it stands for.
     */
    public static void init()
    {
        phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        phoneProjection = new String[] {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_ALTERNATIVE,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        phoneSortOrder = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " ASC";

        emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        emailProjection = new String[] {
            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_ALTERNATIVE,
            ContactsContract.CommonDataKinds.Email.TYPE,
            ContactsContract.CommonDataKinds.Email.LABEL,
            ContactsContract.CommonDataKinds.Email.ADDRESS
        };
        // Rows without an address carry nothing to add.
        emailSelection = ContactsContract.CommonDataKinds.Email.ADDRESS + " IS NOT NULL";
        emailSortOrder = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " ASC";

        postalUri = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
        postalProjection = new String[] {
            ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID,
            ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME_ALTERNATIVE,
            ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
            ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
            ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS
        };
        postalSelection = ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS + " IS NOT NULL";
        postalSortOrder = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " ASC";
    }
}
