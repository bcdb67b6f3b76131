/*
 * Keeps the invite viewers keyed by user id, held both in an ordered vector and in a hashtable
 * index that are changed together. Adding a known id only refreshes its last viewed time. A
 * removal is ignored when the stored time is newer, so a stale removal cannot drop a more recent
 * view. merge adds incoming viewers and can cull those missing from the incoming set. Changes fire
 * events through a CommonSink only when a non-null briroto is passed, and all event-sink methods
 * forward to that sink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInviteViewer;
import com.briroto.android.api.GInviteViewers;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GMap;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Dictionary;
import java.util.Enumeration;

class InviteViewersImpl implements GInviteViewersPrivate
{
    /**
     * Must hold the same entries as viewersIndex; every method that changes one also changes the
     * other.
     */
    private GVector<GInviteViewer>                  viewers;
    private GHashtable<String, GInviteViewer>       viewersIndex;
    private GPrimitive                              changes;
    private CommonSink                              sink;

    public InviteViewersImpl()
    {
        viewers = new GVector<GInviteViewer>();
        viewersIndex = new GHashtable<String, GInviteViewer>();
        sink = new CommonSink(Helpers.staticString("InviteViewers"));
    }

    @Override
    public boolean addViewer(GBriroto briroto, GInviteViewer newViewer)
    {
        String key = newViewer.getUserId();
        // The cast needs stored viewers to be GInviteViewerPrivate. A duplicate only takes the new
        // time, raises no event and returns false, which merge uses to recognize known viewers.
        GInviteViewerPrivate viewerPrivate = (GInviteViewerPrivate)viewersIndex.get(key);
        if (null != viewerPrivate) {
            viewerPrivate.setLastViewedTime(newViewer.getLastViewedTime());
            return false;
        }

        viewers.addElement(newViewer);
        viewersIndex.put(key, newViewer);

        // Events are sent only when a briroto is given, so callers can update silently by passing
        // null.
        if (null != briroto) {
            eventsOccurred(briroto, 27, 1, newViewer);
        }

        return true;
    }

    @Override
    public void removeViewer(GBriroto briroto, GInviteViewer oldViewer)
    {
        String key = oldViewer.getUserId();
        GInviteViewer viewer = viewersIndex.get(key);

        if (null == viewer) {
            // don't have this one, nothing to do
            return;
        }

        // Only a strictly newer stored time keeps the entry: with a stored time of 200 a removal
        // carrying 150 is ignored, while one carrying 200 removes it.
        if (oldViewer.getLastViewedTime() < viewer.getLastViewedTime()) {
            // it has been viewed more recently, keep it
            return;
        }

        // The stored instance is removed and reported, not the object passed in.
        viewers.removeElement(viewer);
        viewersIndex.remove(key);

        if (null != briroto) {
            eventsOccurred(briroto, 27, 2, viewer);
        }
    }

    @Override
    public void merge(GBriroto briroto, GInviteViewers viewers, boolean clearOld)
    {
        int ii;

        // check if we have to clear old
        Dictionary<String, GInviteViewer> cullList = viewersIndex;
        // With clearOld, cullList is a fresh copy of the current ids; walking this copy lets
        // removeViewer change viewersIndex during the cull. Without clearOld the index is only
        // assigned here and never read.
        if (clearOld) {
            cullList = new GHashtable<String, GInviteViewer>();
            int len = this.viewers.size();
            for (ii=0; ii<len; ++ii) {
                GInviteViewer viewer = this.viewers.elementAt(ii);
                cullList.put(viewer.getUserId(), viewer);
            }
        }

        // add new viewers; already known ones are kept
        GArray<GInviteViewer> newViewers = viewers.getViewers();
        // The parameter viewers shadows the field, which is why the code above uses this.viewers.
        int len = newViewers.length();
        for (ii=0; ii<len; ++ii) {
            GInviteViewer viewer = newViewers.at(ii);
            // A viewer that was already present is struck from the cull list so it survives;
            // viewers added just now were never in the copy.
            if (!addViewer(briroto, viewer)) {
                if (clearOld) {
                    cullList.remove(viewer.getUserId());
                }
            }
        }

        // check if we have to remove old ones
        if (clearOld) {
            Enumeration<String> tmp = cullList.keys();
            while (tmp.hasMoreElements()) {
                String key = tmp.nextElement();
                GInviteViewer viewer = cullList.get(key);
                // Each culled entry is the stored instance, so its time equals itself and
                // removeViewer always removes it, raising a why-2 event when briroto is given.
                removeViewer(briroto, viewer);
            }
        }
    }

    @Override
    public void clearViewers(GBriroto briroto)
    {
        viewers.removeAllElements();
        viewersIndex.clear();

        if (null != briroto) {
            // A single event with why 4 and a null extra is raised, with no per-viewer removal
            // events.
            eventsOccurred(briroto, 27, 4, null);
        }
    }

    @Override
    public GMap<String, GInviteViewer> getViewersIndex()
    {
        // This getter and getViewers return the internal collections, not copies.
        return viewersIndex;
    }

    @Override
    public GArray<GInviteViewer> getViewers()
    {
        return viewers;
    }

    @Override
    public void setChanges(GPrimitive value)
    {
        changes = value;
    }

    @Override
    public GPrimitive getChanges()
    {
        return changes;
    }

    @Override
    public void associateContext(long key, Object context)
    {
        sink.associateContext(key, context);
    }

    @Override
    public void clearContext(long key)
    {
        sink.clearContext(key);
    }

    @Override
    public void deriveContext(GEventSink parent)
    {
        sink.deriveContext(parent);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int what, int why, Object extra)
    {
        sink.eventsOccurred(Helpers.wrapThis(this), briroto, what, why, extra);
    }

    @Override
    public Object getContext(long key)
    {
        return sink.getContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return sink.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return sink.getListeners();
    }

    @Override
    public boolean hasContext(long key)
    {
        return sink.hasContext(key);
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return sink.removeListener(listener);
    }
}
