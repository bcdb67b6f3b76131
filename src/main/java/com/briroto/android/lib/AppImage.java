package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * An image known by its URL, loaded through the image cache it is attached to. States: 0 not
 * loaded, 1 loading, 2 loaded, 3 failed. Changes are reported to listeners as event 7 with bit 1.
 */
class AppImage implements GImagePrivate
{
    public AppImage()
    {
    }

    /**
     * An image built with a drawable starts loaded.
     */
    public AppImage(String url, GDrawablePrivate drawable)
    {
        m_url = url;
        m_drawable = drawable;
        m_state = (null != drawable) ? 2 : 0;
    }

    //  GImage
    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return m_sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return m_sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int detail, Object extra)
    {
        m_sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, detail, extra);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        m_sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return m_sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        m_sink.clearContext(key);
    }

    @Override
    public boolean hasContext(long key)
    {
        return m_sink.hasContext(key);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        m_sink.deriveContext(sink);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return m_sink.getContextKeys();
    }

    @Override
    public GDrawablePrivate getDrawable()
    {
        return m_drawable;
    }

    @Override
    public int getState()
    {
        return m_state;
    }

    /**
     * A loaded or loading image answers true at once. Otherwise the attached cache fetches it,
     * which needs a URL and a cache; without them false is returned.
     */
    @Override
    public boolean load()
    {
        if ((1 == m_state) || (2 == m_state))
        {
            return true;
        }
        if (Helpers.isEmpty(m_url) || (null == m_cache))
        {
            return false;
        }
        return m_cache.extract(Helpers.wrapThis(this), m_url);
    }

    /**
     * Drops the drawable; a later load fetches it again.
     */
    @Override
    public void unload()
    {
        m_drawable = null;
        if (2 == m_state)
        {
            m_state = 0;
        }
    }

    //  GImagePrivate
    @Override
    public void attachCache(GImageCache imageCache)
    {
        m_cache = (GImageCachePrivate) imageCache;
    }

    /**
     * Both the memory cache (1) and the disk cache (2) may hold this image.
     */
    @Override
    public int getSupportedCache()
    {
        return 3;
    }

    @Override
    public String getUrl()
    {
        return m_url;
    }

    @Override
    public void setUrl(String url)
    {
        m_url = url;
    }

    @Override
    public void setDrawable(GDrawablePrivate drawable)
    {
        m_drawable = drawable;
    }

    @Override
    public void setHashCode(String hashCode)
    {
        m_hashCode = hashCode;
    }

    @Override
    public void setState(int state)
    {
        m_state = state;
    }

    private String m_url;
    private String m_hashCode;
    private int m_state;
    private GDrawablePrivate m_drawable;
    private GImageCachePrivate m_cache;
    private CommonSink m_sink = new CommonSink(Helpers.staticString("Image"));
}
