/*
 * Forwards content loads to registered providers, trying them in registration order. load() uses
 * the first provider whose isMatches accepts the URI, and stop() stops every registered provider.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;

class ContentProviderRegistry implements GContentResolver
{
    public ContentProviderRegistry()
    {
        providers = new GVector<GContentProvider>();
    }

    @Override
    public boolean isMatches(GUri uri)
    {
        // The registry itself never claims a URI; matching is left to each provider.
        return false;
    }

    @Override
    public GCommon load(GUri uri)
    {
        int i = 0;
        for (int n = providers.size(); i < n; i++)
        {
            GContentProvider provider = providers.elementAt(i);
            if (!provider.isMatches(uri))
            {
                continue;
            }

            // If the first matching provider throws, the exception is logged and the search ends.
            // Later providers are not tried, and null is returned, the same as when nothing
            // matches.
            try
            {
                return provider.load(uri);
            }
            catch (Exception ex)
            {
                Debug.ex(ex, false);
                break;
            }
        }

        return null;
    }

    @Override
    public void registerProvider(GContentProvider provider)
    {
        // Duplicates are not checked, so a provider added twice is consulted and stopped twice.
        providers.addElement(provider);
    }

    @Override
    public void stop()
    {
        int i = 0;
        for (int n = providers.size(); i < n; i++)
        {
            providers.elementAt(i).stop();
        }

    }

    private GVector<GContentProvider> providers;
}
