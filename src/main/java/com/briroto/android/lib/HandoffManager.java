package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHandoffProvider;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

import java.util.Dictionary;
import java.util.Enumeration;

///////////////////////////////////////////////////////////////////////////
// Class HandoffManager
///////////////////////////////////////////////////////////////////////////
class HandoffManager
	implements GHandoffManagerPrivate
{
	///////////////////////////////////////////////////////////////////////
	// Constructors and Finalizer
	///////////////////////////////////////////////////////////////////////

	/**
	 * Class constructor.
	 */
	public HandoffManager()
	{
		// Initialize members
		mEvents = new CommonSink(Helpers.staticString("Handoff"));
		// Providers are keyed by their own id, so registering another provider with the same id
		// replaces the earlier one.
		mProviders = new GHashtable<String, GHandoffProviderPrivate>();

		// Register default providers
		GHandoffProvider prov = new GogoHandoffProvider();
		((Dictionary) mProviders).put(prov.getProviderId(), prov);
		prov = new MojioHandoffProvider();
		((Dictionary) mProviders).put(prov.getProviderId(), prov);
		prov = new TicketHandoffProvider();
		((Dictionary) mProviders).put(prov.getProviderId(), prov);
	}

	///////////////////////////////////////////////////////////////////////
	// Public Methods
	///////////////////////////////////////////////////////////////////////

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean addListener(GEventListener listener)
	{
		return mEvents.addListener(listener);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void associateContext(long who, Object val)
	{
		mEvents.associateContext(who, val);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void clearContext(long who)
	{
		mEvents.clearContext(who);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void deriveContext(GEventSink sink)
	{
		mEvents.deriveContext(sink);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean disableHandoffProvider()
	{
		// If the current provider allows it
		if (null != mActiveProvider && mActiveProvider.isForceable())
		{
			setHandoffProvider(null);
			return true;
		}
		return false;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void eventsOccurred(GBriroto briroto, int type, int code, Object object)
	{
		mEvents.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, object);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean forceHandoffProvider(String providerId, GPrimitive config)
	{
		// Allow setting if not set, or a forceable provider set
		if (null == mActiveProvider || mActiveProvider.isForceable())
		{
			// Does this provider exist
			if (null != providerId && mProviders.containsKey(providerId))
			{
				// Yes, is it forceable
				GHandoffProviderPrivate provider = mProviders.get(providerId);
				if (null != provider && provider.isForceable())
				{
					// Yup, set it and we're out of here
					provider.setProfile(config);
					setHandoffProvider(provider);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Object getContext(long who)
	{
		return mEvents.getContext(who);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Enumeration<Long> getContextKeys()
	{
		return mEvents.getContextKeys();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public GHandoffProvider getHandoffProvider()
	{
		return mActiveProvider;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public GArray<GEventListener> getListeners()
	{
		return mEvents.getListeners();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean hasContext(long who)
	{
		return mEvents.hasContext(who);
	}

	/**
	 * Removes all listeners.
	 */
	public boolean clearListeners()
	{
		return mEvents.removeAllListeners();
	}

	@Override
	public void overrideProviderConfig(String provider, GPrimitive config)
	{
		// Can only be set prior to call to start
		if (null == mBriroto && !Helpers.isEmpty(provider) && null != config)
		{
			// Get the provider as well
			GHandoffProviderPrivate p = mProviders.get(provider);
			if (null == p)
			{
				return;
			}

			// Get the provider configuration
			GPrimitive newConfig = p.getConfig();
			if (null == newConfig)
			{
				return;
			}

			// Go over the new configuration data
			Enumeration<String> enumPath = config.getKeys();
			while (enumPath.hasMoreElements())
			{
				// Snag the key
				String key = enumPath.nextElement();

				// Now stuff the value into the new config object
				newConfig.put(key, config.get(key).clone());
			}
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean removeListener(GEventListener listener)
	{
		return mEvents.removeListener(listener);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void setActive(boolean active)
	{
		if (null != mActiveProvider)
		{
			mActiveProvider.setActive(active);
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void setHandoffProvider(GHandoffProviderPrivate provider)
	{
		// Don't do this if it matches
		if (provider == mActiveProvider)
		{
			return;
		}

		// Deactivate the current provider
		if (null != mActiveProvider && mActiveProvider.isForceable())
		{
			mActiveProvider.deactivateProvider();
		}

		// Activate the new provider
		if (null != provider && true == provider.isForceable())
		{
			provider.activateProvider();
		}

		// Store the provider
		mActiveProvider = provider;

		// Send event
		int state = (null == provider) ? 4 : 1;
		eventsOccurred(mBriroto, 12, state, provider);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void start(GBrirotoPrivate briroto)
	{
		// Set briroto
		mBriroto = briroto;

		// Go over each provider, and initialize it
		Enumeration<String> providerKeys = mProviders.keys();
		// Every registered provider is started, not only the active one. The order follows the
		// hashtable and is not fixed.
		while (providerKeys.hasMoreElements())
		{
			// Pull out the provider
			String providerId = providerKeys.nextElement();
			GHandoffProviderPrivate provider = mProviders.get(providerId);

			// Start it up
			provider.start(mBriroto);
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void stop()
	{
		// Go over each provider, and stop it
		Enumeration<String> providerKeys = mProviders.keys();
		while (providerKeys.hasMoreElements())
		{
			// Pull out the provider
			String providerId = providerKeys.nextElement();
			GHandoffProviderPrivate provider = mProviders.get(providerId);

			// Stop it
			provider.stop();
		}

		// Clear briroto
		mBriroto = null;
	}

	///////////////////////////////////////////////////////////////////////
	// Members
	///////////////////////////////////////////////////////////////////////
	private GBrirotoPrivate mBriroto;
	private CommonSink mEvents;

	private GHandoffProviderPrivate mActiveProvider;
	private GHashtable<String, GHandoffProviderPrivate> mProviders;
}
