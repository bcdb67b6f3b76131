package com.briroto.android.lib;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Converts between a GeoJSON FeatureCollection primitive and a list of places plus a single route.
 * Point features become places and LineString features become route points. Names travel in the
 * "prop0" property in both directions.
 */
class PlaceRouteDataImpl
        implements GeoJsonCodec
{
    ////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////

    public PlaceRouteDataImpl()
    {
    }

    ////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////

    @Override
    public void parseFeatures(GPrimitive primitive)
    {
        GPrimitive features_primitive;
        GArray<GPrimitive> features;
        GArray<GPrimitive> coordinate_array;
        String feature_type;
        String place_name;
        GPrimitive properties;
        GPrimitive feature;
        GPrimitive coordinate;
        GPrimitive geometry;
        GPrimitive coordinates;
        int feature_count;
        int coordinate_count;
        int i, k;

        // Parse features.
        features_primitive = primitive.get(Helpers.staticString("features"));
        // When features is missing or not an array, places and route keep their previous values.
        if ((features_primitive != null) && features_primitive.isArray()) {
            // Process each feature in array.
            features = features_primitive.getArray();
            feature_count = features.length();
            // Both results are built fresh and assigned only after the loop. Any features array
            // therefore replaces the old places and route, and an array with no usable features
            // leaves both empty.
            GVector<GPlace> places = new GVector<GPlace>();
            GVector<GLocation> route = new GVector<GLocation>();
            for (i = 0; i < feature_count; ++i) {
                // If we have a valid feature, break out each of the parts.
                feature = features.at(i);
                properties = feature.get(Helpers.staticString("properties"));
                geometry = feature.get(Helpers.staticString("geometry"));
                // A feature without geometry, a geometry type or a coordinates array is skipped,
                // and parsing continues with the next one.
                if ((geometry == null) || ((feature_type = geometry.getString(Helpers.staticString("type"))) == null)) {
                    continue;
                }
                if (((coordinates = geometry.get(Helpers.staticString("coordinates"))) == null) || (coordinates.isArray() == false)) {
                    continue;
                }

                coordinate_array = coordinates.getArray();
                // Geometry types other than Point and LineString are ignored.
                if (Helpers.safeEquals(feature_type, Helpers.staticString("Point"))) {
                    // A point needs both longitude and latitude.
                    if (coordinate_array.length() >= 2) {
                        // See if the place has a name attribute.
                        place_name = null;
                        if (properties != null) {
                            // The name stays null when the feature has no properties or no prop0.
                            place_name = properties.getString(Helpers.staticString("prop0"));
                        }
                        // GeoJSON orders coordinates as [long, lat], so index 1 is passed as
                        // latitude. For example, [-122.3, 47.6] becomes createPlace(47.6, -122.3,
                        // name). A Point with fewer than two values is dropped.
                        places.addElement(BrirotoFactory.createPlace(coordinates.getDouble(1), coordinates.getDouble(0), place_name));
                    }
                }
                else if (Helpers.safeEquals(feature_type, Helpers.staticString("LineString"))) {
                    // A line string has one [long, lat] pair per route point.
                    coordinate_count = coordinate_array.length();
                    // Points from every LineString feature are appended to the same route in
                    // document order. Entries that are not arrays are skipped.
                    for (k = 0; k < coordinate_count; ++k) {
                        coordinate = coordinates.get(k);
                        if ((coordinate != null) && (coordinate.isArray() == true)) {
                            route.addElement(CoreFactory.createLocation(coordinate.getDouble(1), coordinate.getDouble(0)));
                        }
                    }
                }
            }

            // Use the parsed results.
            this.places = places;
            this.route = route;
            cachedPrimitive = null;
        }
    }

    ////////////////////////////////////////////////////////
    // Property Accessors
    ////////////////////////////////////////////////////////

    @Override
    public void setRoute(GArray<GLocation> route) {
        this.route = route;
        cachedPrimitive = null;
    }

    @Override
    public GArray<GPlace> getPlaces() {
        return places;
    }

    @Override
    public GArray<GLocation> getRoute() {
        return route;
    }

    ////////////////////////////////////////////////////////
    // Common Methods
    ////////////////////////////////////////////////////////

    @Override
    public GPrimitive toPrimitive()
    {
        // Return primitive version of GeoJSON object, cached until places or route change.
        GPrimitive primitive = cachedPrimitive;
        if (primitive != null) {
            return primitive;
        }
        cachedPrimitive = primitive = toFeatureCollection();
        return primitive;
    }

    @Override
    public void setPlaces(GArray<GPlace> places) {
        this.places = places;
        cachedPrimitive = null;
    }

    ////////////////////////////////////////////////////////
    // Internal Methods
    ////////////////////////////////////////////////////////

    private GPrimitive toFeatureCollection()
    {
        // Create feature collection container.
        GPrimitive feature_collection = CoreFactory.createPrimitive(2);
        feature_collection.put(Helpers.staticString("type"), Helpers.staticString("FeatureCollection"));

        // Create output array.
        GPrimitive features = CoreFactory.createPrimitive(1);
        // The output lists each place as a Point feature first, then at most one LineString
        // feature for the whole route. A null places or route contributes nothing.
        GPlace place;

        // Process each place object.
        if (places != null) {
            for (GPlace place_ : places) {
                // Convert this place into a GeoJSON Feature.
                place = place_;
                GPrimitive feature = CoreFactory.createPrimitive(2);
                feature.put(Helpers.staticString("type"), Helpers.staticString("Feature"));

                // Create this geometry.
                GPrimitive geometry = CoreFactory.createPrimitive(2);
                geometry.put(Helpers.staticString("type"), Helpers.staticString("Point"));
                GPrimitive coordinates = CoreFactory.createPrimitive(1);
                // Longitude goes first to match the [long, lat] order that parseFeatures reads
                // back.
                coordinates.put(place.getLongitude());
                coordinates.put(place.getLatitude());
                geometry.put(Helpers.staticString("coordinates"), coordinates);

                // Add to the feature object.
                feature.put(Helpers.staticString("geometry"), geometry);

                // Properties carry the place name.
                GPrimitive marker = CoreFactory.createPrimitive(2);
                // Written under prop0 so that parseFeatures restores the name.
                marker.put(Helpers.staticString("prop0"), place.getName());

                // Add to the feature object.
                feature.put(Helpers.staticString("properties"), marker);
                features.put(feature);
            }
        }

        // If we have a route, put the data in a similar format.
        if (route != null) {
            // Convert the route into a GeoJSON Feature.
            GPrimitive feature = CoreFactory.createPrimitive(2);
            // A non-null but empty route still produces a LineString feature with an empty
            // coordinates array.
            feature.put(Helpers.staticString("type"), Helpers.staticString("Feature"));

            // Create this geometry which consists of a set of coordinates.
            GPrimitive geometry = CoreFactory.createPrimitive(2);
            geometry.put(Helpers.staticString("type"), Helpers.staticString("LineString"));
            GPrimitive coordinates = CoreFactory.createPrimitive(1);
            GLatLng loc_;
            for (GLocation loc__ : route) {
                // Add one point on the route line. Format is:
                // [long, lat].
                loc_ = loc__;
                GPrimitive location = CoreFactory.createPrimitive(1);
                location.put(loc_.getLongitude());
                location.put(loc_.getLatitude());
                coordinates.put(location);
            }
            geometry.put(Helpers.staticString("coordinates"), coordinates);

            // Add to the feature object.
            feature.put(Helpers.staticString("geometry"), geometry);

            // Add an empty properties object.
            GPrimitive properties = CoreFactory.createPrimitive(2);
            feature.put(Helpers.staticString("properties"), properties);
            features.put(feature);
        }

        // Put in feature collection and return the object.
        feature_collection.put(Helpers.staticString("features"), features);
        return feature_collection;
    }

    ////////////////////////////////////////////////////////
    // Member Variables
    ////////////////////////////////////////////////////////

    private GArray<GLocation> route = null;
    private GArray<GPlace> places = null;

    private GPrimitive cachedPrimitive = null;
}
