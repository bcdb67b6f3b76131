/*
 * Combines the generic listener and event listener types without declaring any methods of its own.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.toolbox.listener.GListener;

public interface GPickupTicketListener extends GListener, GEventListener
{
}
