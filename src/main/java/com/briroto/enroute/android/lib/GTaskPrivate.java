/*
 * Package-private task interface that adds merge, setters for confirmation images and metadata as
 * vectors of primitives, and setters for the operation, arrival time, phase string and integer
 * state.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

interface GTaskPrivate extends GTask {
    public void merge(GTask task);

    public void setConfirmationImages(GVector<GPrimitive> images);

    public void setOperation(GOperation operation);

    public void setMetadata(GVector<GPrimitive> metadata);

    public void setArrivedTime(long time);

    public void setPhase(String brirotoPhase);

    public void setState(int state);

}
