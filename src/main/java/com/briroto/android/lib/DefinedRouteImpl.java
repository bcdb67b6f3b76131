/*
 * Holds a named route with a storage path, its locations and places, and a load state. Content
 * arrives as GeoJSON, either from decode or from storage through load, and a PlaceRouteDataImpl
 * codec parses it; encode writes it back through the same codec. _state is 0 on creation, 1 while
 * load waits on storage, 2 once GeoJSON is applied and 3 after onLoadFailed.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDefinedRoute;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class DefinedRouteImpl implements GDefinedRoute
{
    public DefinedRouteImpl(String _name, String path, GBrirotoPrivate briroto)
    {
        this.name = _name;
        this.path = path;
        this.briroto = briroto;
        _state = 0;
    }

    public void applyGeoJSONData(GPrimitive p)
    {
        GeoJsonCodec codec = new PlaceRouteDataImpl();
        codec.parseFeatures(p);

        GArray<GLocation> parsedRoute = codec.getRoute();
        // A null part from the codec leaves the existing route or places as they were; the state
        // still becomes 2.
        if (parsedRoute != null)
        {
            route = parsedRoute.clone();
        }

        GArray<GPlace> parsedPlaces = codec.getPlaces();
        if (parsedPlaces != null)
        {
            places = parsedPlaces.clone();
        }

        _state = 2;
    }

    /**
     * Assigns the other route's arrays directly, without the clone that applyGeoJSONData uses, and
     * keeps this object's own briroto.
     */
    public void clone(GDefinedRoute r)
    {
        name = r.getName();
        path = r.getPath();
        _state = r.getState();
        route = r.getRoute();
        places = r.getPlaces();
    }

    public void decode(GPrimitive p)
    {
        name = p.getString(Helpers.staticString("name"));
        path = p.getString(Helpers.staticString("path"));

        GPrimitive geoJson = p.get(Helpers.staticString("geoJSON"));
        applyGeoJSONData(geoJson);
    }

    /**
     * An empty name or path is left out, but geoJSON is always written, built from the current
     * places and route.
     */
    public void encode(GPrimitive p, int detail)
    {
        if (!Helpers.isEmpty(name)) p.put(Helpers.staticString("name"), name);
        if (!Helpers.isEmpty(path)) p.put(Helpers.staticString("path"), path);


        GeoJsonCodec codec = new PlaceRouteDataImpl();
        codec.setPlaces(places);
        codec.setRoute(route);

        GPrimitive geoJson = codec.toPrimitive();
        p.put(Helpers.staticString("geoJSON"), geoJson);
    }

    public String getName()
    {
        return name;
    }

    public String getPath()
    {
        return path;
    }

    public GArray<GPlace> getPlaces()
    {
        return places;
    }
    public GArray<GLocation> getRoute()
    {
        return route;
    }

    public int getState()
    {
        return _state;
    }

    public void invalidateCache()
    {
        if (briroto == null) return;

        GGroupManagerPrivate group = (GGroupManagerPrivate) briroto.getGroupManager();

        GDefinedRouteStorage storage = group.getDefinedRouteStorage();
        if (storage == null) return;

        if (Helpers.isEmpty(path)) return;

        storage.invalidateCache(path);
    }

    /**
     * Returns without changing state when there is no main object, no route storage or no path.
     * Otherwise it sets state 1 and asks storage to extract the path into this object.
     */
    public void load()
    {
        if (briroto == null) return;

        GGroupManagerPrivate group = (GGroupManagerPrivate) briroto.getGroupManager();

        GDefinedRouteStorage storage = group.getDefinedRouteStorage();
        if (storage == null) return;

        if (Helpers.isEmpty(path)) return;

        _state = 1;
        storage.extract(Helpers.wrapThis(this), path);
    }

    public void onLoadFailed()
    {
        _state = 3;
    }

    private String name;
    private String path;
    private GArray<GLocation> route;
    private GArray<GPlace> places;
    private GBrirotoPrivate briroto;
    private int _state;
}
