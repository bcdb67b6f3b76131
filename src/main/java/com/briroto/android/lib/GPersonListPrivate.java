package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

/**
 * A search over people that reports its progress and results to its listeners.
 */
public interface GPersonListPrivate extends GEventSink
{
    void search(GVector<GPerson> candidates);
    void abort();

    GArray<GPerson> getPeople();
    int getPercentage();
    void setPeopleFound(GVector<GPerson> people, int percentageComplete);
}
