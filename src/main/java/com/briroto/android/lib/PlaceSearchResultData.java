package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GPlaceSearchResult;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Holds the data of a single place search result.
 */
class PlaceSearchResultData implements GPlaceSearchResult
{
    /**
     * Constructor.
     */
    public PlaceSearchResultData(GLatLng location,
                                 String name,
                                 String address,
                                 String url,
                                 GImage icon,
                                 GVector<String> ptypes,
                                 GVector<String> pnbs)
    {
        // The vectors are kept by reference and later returned as they are, not copied.
        _location = location;
        _name = name;
        _address = address;
        _url = url;
        _icon = icon;
        _phoneNumberTypes = ptypes;
        _phoneNumbers = pnbs;
    }

    /**
     * Retrieves address associated with result.
     *
     * @return address associated with result
     */
    @Override
    public String getAddress()
    {
        return _address;
    }

    /**
     * Retrieves an image representation of the result.
     *
     * @return image representing the result
     */
    @Override
    public GImage getIcon()
    {
        return _icon;
    }

    /**
     * Retrieves location of result.
     *
     * @return location represented by result
     */
    @Override
    public GLatLng getLocation()
    {
        return _location;
    }

    /**
     * Retrieves the name of the result, such as a place name.
     * Falls back to the coordinates when no name is set.
     *
     * @return name of the result
     */
    @Override
    public String getName()
    {
        // The fallback is built once and then stored in _name, so later calls return the same
        // string and skip this branch.
        if(Helpers.isEmpty(_name))
        {
            StringBuilder sb = new StringBuilder(64);
            // With no location there is nothing to show, so a fixed label is used instead.
            if (_location == null)
            {
                sb.append("no name");
            }
            else
            {
              // For example, latitude 47.6 and longitude -122.3 give "47.6, -122.3".
              sb.append(_location.getLatitude());
              sb.append(", ");
              sb.append(_location.getLongitude());
            }
            _name = sb.toString();
        }
        return _name;
    }

    /**
     * Retrieves phone number types of the result.
     *
     * @return phone number types of the result
     */
    @Override
    public GArray<String> getPhoneNumberTypes()
    {
        return _phoneNumberTypes;
    }

    /**
     * Retrieves phone numbers of the result.
     *
     * @return phone numbers of the result
     */
    @Override
    public GArray<String> getPhoneNumbers()
    {
        return _phoneNumbers;
    }

    /**
     * Retrieves a url related to the result.
     *
     * @return url related to the result
     */
    @Override
    public String getUrl()
    {
        return _url;
    }

    private String                  _name;
    private String                  _address;
    private String                  _url;
    private GVector<String>         _phoneNumberTypes;
    private GVector<String>         _phoneNumbers;
    private GLatLng                 _location;
    private GImage                  _icon;
}
