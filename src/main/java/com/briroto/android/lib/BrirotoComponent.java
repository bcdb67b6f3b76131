/*
 * Declares the package-private component contract, extending GCommon, with calls to reset, set a
 * listener, add or remove tickets, set a config, start with a GBriroto and stop.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

interface BrirotoComponent extends GCommon
{
    public abstract void reset();

    public abstract void setListener(ServiceListener listener);

    public abstract void addTicket(GTicket ticket);

    public abstract void removeTicket(GTicket ticket);

    public abstract void setConfig(GPrimitive config);

    public abstract void start(GBriroto briroto);

    public abstract void stop();
}
