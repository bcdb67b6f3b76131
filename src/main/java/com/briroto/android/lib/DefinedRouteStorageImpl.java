package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;

/**
 * Loads the GeoJSON of defined routes. A route's path is the URL of its GeoJSON document; the
 * parsed document is kept in memory by path until invalidated or until stop.
 */
class DefinedRouteStorageImpl implements GDefinedRouteStorage
{
    public DefinedRouteStorageImpl()
    {
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;
        m_cache = new GHashtable<String, GPrimitive>();
    }

    @Override
    public void stop()
    {
        m_cache = null;
        m_briroto = null;
    }

    /**
     * A cached document is applied at once. Otherwise it is fetched in the background and applied,
     * or the route is told the load failed.
     */
    @Override
    public void extract(DefinedRouteImpl route, String path)
    {
        if (null == m_briroto)
        {
            route.onLoadFailed();
            return;
        }

        GPrimitive cached = m_cache.get(path);
        if (null != cached)
        {
            route.applyGeoJSONData(cached);
            return;
        }

        m_briroto.getJobQueue().addJob(new PrimitiveFetchJob(path, new FetchCallback(this, route, path)));
    }

    @Override
    public void invalidateCache(String path)
    {
        if (null != m_cache)
        {
            m_cache.remove(path);
        }
    }

    private void onFetched(DefinedRouteImpl route, String path, GPrimitive geoJson)
    {
        // A result arriving after stop is still handed to the route, but not cached.
        if (null != m_cache)
        {
            m_cache.put(path, geoJson);
        }
        route.applyGeoJSONData(geoJson);
    }

    private static class FetchCallback implements PrimitiveFetchJob.FetchListener
    {
        public FetchCallback(DefinedRouteStorageImpl owner, DefinedRouteImpl route, String path)
        {
            m_owner = owner;
            m_route = route;
            m_path = path;
        }

        @Override
        public void onSuccess(GPrimitive primitive)
        {
            m_owner.onFetched(m_route, m_path, primitive);
        }

        @Override
        public void onFailure(String reason)
        {
            m_route.onLoadFailed();
        }

        private DefinedRouteStorageImpl m_owner;
        private DefinedRouteImpl m_route;
        private String m_path;
    }

    private GBrirotoPrivate m_briroto;
    private GHashtable<String, GPrimitive> m_cache;
}
