package com.briroto.enroute.android.api;

import android.content.Context;

import com.briroto.enroute.android.lib.PrivateFactory;

/**
 * <code>EnRouteFactory</code> contains factory methods
 * for all root classes of the EnRouteSDK.
 */
public class EnRouteFactory
{
	/**
	 * Creates a new {@link GEnRouteManager} instance.
	 * @param context Android context.
	 * @return the enroute manager instance.
	 */
	public static GEnRouteManager createEnRouteManager(Context context)
	{
		// Construction is delegated to PrivateFactory; callers only ever see the GEnRouteManager
		// interface.
		return PrivateFactory.createEnRouteManager(context);
	}
}
