/*
 * Keeps a bounded, newest-first list of places, loaded from its file store on first use and
 * rewritten in full after each change. addPlace accepts only places with a location: it removes an
 * equal entry, puts a clone at the front, trims to the configured maximum, saves, and then tells
 * the listener. removePlace and clearPlaces also save. start and stop drop the cached list so it
 * is reloaded.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * The places recently used as ticket destinations, newest first, kept in storage ("places_v2":
 * {"places":[{"lat","lng","name"}..]}). Using a place again moves it to the front, and the place
 * listener hears of each place used.
 */
class PlacesManager implements PlaceProvider
{
    /**
     * At most this many places are kept.
     */
    private static final int MAXIMUM = 32;

    public PlacesManager()
    {
        _store = new FileStorageUnit();
    }

    @Override
    public void start(GBriroto briroto)
    {
        _store.start((GBrirotoPrivate)briroto, null, Helpers.staticString("places_v2"));
        // Dropping the cache makes the next add or remove reload from the newly started store.
        _places = null;
    }

    @Override
    public void stop()
    {
        _store.stop();
        _places = null;
        // stop also forgets the listener, so it has to be set again after a restart.
        _listener = null;
    }

    @Override
    public void setPlaceListener(PlaceUpdateListener listener)
    {
        _listener = listener;
    }

    /**
     * The "maximum" setting, when given, changes how many places are kept.
     */
    @Override
    public void setConfig(GPrimitive config)
    {
        String key = Helpers.staticString("maximum");
        if ((null != config) && config.hasKey(key))
        {
            // The long is narrowed to int. A value of zero or less makes addPlace fall back to
            // MAXIMUM, and a smaller maximum only trims the list on the next add.
            _maximum = (int)config.getLong(key);
        }
    }

    @Override
    public void addPlace(GPlace place)
    {
        // A null place or one without a location is ignored: nothing is stored, saved or reported.
        if ((null == place) || !place.hasLocation())
        {
            return;
        }
        if (null == _places)
        {
            load();
        }
        // Matching uses each stored place's isEqual, so the same coordinates and name move to the
        // front instead of being listed twice.
        remove(place);
        _places.insertElementAt(place.clone(), 0);
        // _maximum stays 0 until set, which gives 32; with a maximum of 5 and 6 entries, the last
        // (oldest) one is dropped.
        int maximum = (_maximum > 0) ? _maximum : MAXIMUM;
        while (_places.size() > maximum)
        {
            _places.removeElementAt(_places.size() - 1);
        }
        save();

        if (null != _listener)
        {
            // The listener gets the caller's object, not the stored clone, and only after the list
            // has been saved.
            _listener.setLocation(place);
        }
    }

    @Override
    public void removePlace(GPlace place)
    {
        if (null == place)
        {
            return;
        }
        if (null == _places)
        {
            load();
        }
        // Only the first match is removed, and the file is rewritten only when something was
        // removed.
        if (remove(place))
        {
            save();
        }
    }

    @Override
    public void clearPlaces()
    {
        // Replaces the list without loading the old one and writes an empty list to the store.
        _places = new GVector<GPlace>();
        save();
    }

    /**
     * Returns right after removing, so removing inside the loop never skips an index; a second
     * equal entry, for example one loaded from the file, stays.
     */
    private boolean remove(GPlace place)
    {
        for (int ii = 0, count = _places.size(); ii < count; ++ii)
        {
            if (_places.elementAt(ii).isEqual(place))
            {
                _places.removeElementAt(ii);
                return true;
            }
        }
        return false;
    }

    private void load()
    {
        _places = new GVector<GPlace>();
        GPrimitive data = _store.load();
        GPrimitive list = (null != data) ? data.get(Helpers.staticString("places")) : null;
        for (int ii = 0, count = (null != list) ? list.size() : 0; ii < count; ++ii)
        {
            // Each stored entry is decoded into a PlaceImpl without a location check, unlike
            // addPlace.
            PlaceImpl place = new PlaceImpl();
            place.decode(list.get(ii));
            _places.addElement(place);
        }
    }

    private void save()
    {
        GPrimitive list = new Primitive(1);
        for (int ii = 0, count = _places.size(); ii < count; ++ii)
        {
            GPlace place = _places.elementAt(ii);
            // Entries that are not GPersistable are left out of the file, so they stay in memory
            // until the next load.
            if (place instanceof GPersistable)
            {
                GPrimitive item = new Primitive(2);
                ((GPersistable)place).encode(item, 0);
                list.put(item);
            }
        }
        GPrimitive data = new Primitive(2);
        data.put(Helpers.staticString("places"), list);
        _store.save(data);
    }

    private FileStorageUnit         _store;
    private GVector<GPlace>         _places;
    private PlaceUpdateListener     _listener;
    /**
     * Zero means not configured.
     */
    private int                     _maximum;
}
