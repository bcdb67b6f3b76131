/*
 * Loads one image's drawable as a job and publishes the result to the image. onProcess waits 30
 * ms, tries the image cache when the writable bit is set, and otherwise loads the URL through the
 * content resolver, saving the result when writable. onComplete runs only while the instance is
 * started. It sets the drawable with state 2, or state 3 if nothing was loaded, notifies the image
 * as listener, and stores a loaded drawable in the memory cache when it was marked cached.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GDrawablePrivate;

class ImageLoadTask extends BaseJob
{
    public ImageLoadTask(GBrirotoPrivate briroto, GImagePrivate image)
    {
        m_briroto = briroto;
        m_image = image;
        m_url = image.getUrl();

        m_imageCache = m_briroto.getImageCachePrivate();
        m_contentResolver = m_briroto.getContentResolver();

        int supportedCache = image.getSupportedCache();
        // Bit 1 marks the cache readable and bit 2 writable; a supported value of 3 sets both, and
        // 2 sets only writable.
        m_cacheReadable = ((supportedCache & 1) != 0);
        m_cacheWritable = ((supportedCache & 2) != 0);

        m_cached = false;
    }

    @Override
    public void onAbort()
    {
        super.onAbort();

        // An aborted load ends in state 3, as a failed one does, but no listener is notified here.
        m_image.setState(3);
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        // If the instance is no longer started, the image is left untouched and nobody is
        // notified.
        if (!m_briroto.isStarted())
        {
            return;
        }

        if (m_drawable != null)
        {
            m_image.setDrawable(m_drawable);
            m_image.setState(2);
            GEventListener listener = m_image;
            listener.eventsOccurred(m_briroto, 7, 1, m_image);
            if (m_cached)
            {
                // The memory cache is filled only when the readable bit set m_cached during
                // processing.
                m_imageCache.getMemoryCache().cache(m_url, m_drawable);
            }
        }
        else
        {
            m_image.setState(3);
            GEventListener listener = m_image;
            listener.eventsOccurred(m_briroto, 7, 1, m_image);
        }
    }

    @Override
    public boolean useHandler()
    {
        return true;
    }

    @Override
    public void onProcess()
    {
        // Every load waits 30 ms first, including cache hits.
        Concurrent.sleep(processDelay);

        // The cache lookup depends on the writable bit; with supported value 1 the lookup is
        // skipped and the image is loaded from its URI, marked cached and not saved.
        if (m_cacheWritable)
        {
            GDrawablePrivate drawable = (GDrawablePrivate)CoreFactory.createDrawable();
            // extractFromCache fills the fresh drawable; on a miss control falls through to
            // loading from the URI.
            if (m_imageCache.extractFromCache(m_url, drawable))
            {
                if (m_cacheReadable)
                {
                    m_cached = true;
                }
                m_drawable = drawable;
                return;
            }
        }

        GUri uri = UriHelper.parse(m_url);
        GDrawablePrivate drawable = (GDrawablePrivate)m_contentResolver.load(uri);
        // A null load leaves m_drawable null, which onComplete reports as state 3.
        if (drawable != null)
        {
            if (m_cacheReadable)
            {
                m_cached = true;
            }
            if (m_cacheWritable)
            {
                m_imageCache.saveToCache(m_url, drawable);
            }
            m_drawable = drawable;
        }
    }


    //=========================================================================
    // Definitions
    //=========================================================================

    public final static long processDelay = 30L;


    //=========================================================================
    // Private Members
    //=========================================================================

    private GBrirotoPrivate m_briroto;
    private GImagePrivate m_image;
    private GImageCachePrivate m_imageCache;
    private GContentResolver m_contentResolver;
    private GDrawablePrivate m_drawable;
    private String m_url;
    private boolean m_cached;
    private boolean m_cacheReadable;
    private boolean m_cacheWritable;
}
