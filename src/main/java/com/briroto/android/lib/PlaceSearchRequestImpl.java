/*
 * Holds one place search request: the constructor stores a search term, a location and an opaque
 * context object, and the getters hand each back exactly as stored, with no null or empty checks.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlaceSearchRequest;
import com.briroto.android.core.GLatLng;

class PlaceSearchRequestImpl implements GPlaceSearchRequest
{
    ////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////

    public PlaceSearchRequestImpl(String search_term, GLatLng location, Object context)
    {
        _searchTerm = search_term;
        _location = location;
        // The context is never inspected here; it is only carried so getContext can return it
        // alongside the request.
        _context = context;
    }

    ////////////////////////////////////////////////////////
    // GPlaceSearchRequest Property Getters
    ////////////////////////////////////////////////////////

    @Override
    public String getSearchTerm()
    {
        return _searchTerm;
    }

    @Override
    public GLatLng getLocation()
    {
        // Returns the same reference the constructor received, not a copy.
        return _location;
    }

    @Override
    public Object getContext()
    {
        return _context;
    }

    ////////////////////////////////////////////////////////
    // Member Variables
    ////////////////////////////////////////////////////////

    /** Search term to run */
    private String _searchTerm;

    /** Location for the search */
    private GLatLng _location;

    /** Context object to pass through */
    private Object _context;
}
