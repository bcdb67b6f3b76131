package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GHashtable;

/**
 * Simple memory cache that keeps set number of active items.
 */
class LruMemoryCache implements GMemoryCache
{
    /**
     * Associative entry for cache item with node in deque
     * for keeping "current age" of item.
     */
    private static class Entry implements GCommon
    {
        /**
         * Actual value stored in cache.
         */
        public GCommon value;

        /**
         * Node in deque for managing selection, moving the
         * item back to front as necessary.
         */
        public DequeNode<String> orderNode;
    }

    /**
     * Default cache entry class.
     */
    private static class DefaultEntry extends Entry
    {
    }

    /**
     * Constructor taking in max cache size (size which will be
     * maintained when automatically trimming cache).
     *
     * @param maxSize  Number of items to maintain.
     * @param threshold Threshold at which to trim items.
     */
    public LruMemoryCache(int maxSize, int threshold)
    {
        // Save off the maximum size we would like to shrink
        // to and the threshold where we actually begin to
        // process (autoremove) items from cache.
        this.maxSize = maxSize;
        // With the (80, 120) used by ImageCache, the insertion that brings the count to 120 trims
        // it back to 80. That leaves 40 inserts before the next trim.
        this.trimThreshold = threshold;

        // Create the two collections needed to perform the LRU
        // algorithm.  Backup the hashtable by an deque of
        // strings which are used to track age of items in
        // cache.
        entries = new GHashtable<String,Entry>(threshold + 1);
        // The front of the deque is the least recently used id. cache and extract move ids to the
        // back.
        usageOrder = new LinkedDeque<String>();
    }

    /**
     * Retrieves an item from the cache or null if no
     * item exists for the given id.
     *
     * @param id   URL for the desired memory cache item.
     * @return cache entry for the id, or null.
     */
    private Entry getEntry(String id)
    {
        return entries.get(id);
    }

    /**
     * Check if we've hit the threshold where we should trim
     * down the number of items in cache.
     */
    private void trim()
    {
        // Make sure we've hit the cutoff
        if (usageOrder.size() < trimThreshold)
        {
            return;
        }

        // Slowly trim items out of the cache until we've
        // shrunk back to our maxSize, meaning we've
        // "trimthreshold" number of additional spots to
        // consume before having to process again.
        while (usageOrder.size() > maxSize)
        {
            // Evicts from the front. Both collections are updated together so they always hold the
            // same ids.
            DequeNode<String> node = usageOrder.getFirstNode();
            entries.remove(node.getValue());
            usageOrder.unlink(node);
        }
    }

    /**
     * Stores the given GImage instance using the
     * URL as the unique key.
     *
     * @param id      URL associated with image data.
     * @param value   GImagePrivate reference to cache.
     */
    @Override
    public void cache(String id, GCommon value)
    {
        // See if we already have an item with this id
        Entry entry = getEntry(id);
        // trim runs only for new ids, since replacing the value of an existing id never changes
        // the size.
        if (null == entry)
        {
            // Create the object and put item to back of queue
            entry = new DefaultEntry();
            entry.value = value;
            entry.orderNode = usageOrder.addLast(id);
            entries.put(id, entry);

            // Check if we've added too many items and need
            // to trim down the cache.
            trim();
        }
        else
        {
            // Item already exists, so we just update the value.
            entry.value = value;

            // Also, need to push the node to the end.
            usageOrder.unlink(entry.orderNode);
            // Updating an existing id counts as a use.
            entry.orderNode = usageOrder.addLast(id);
        }
    }

    /**
     * Retrieves the stored value associated with the given
     * URL, or null if none is found.
     *
     * @param id GImage URL.
     *
     * @return Reference to object within cache.
     */
    @Override
    public GCommon extract(String id)
    {
        // Make sure value exists in cache
        Entry entry = getEntry(id);
        if (null == entry)
        {
            // Oh well, return null
            return null;
        }

        // Item just got used, push to end and return
        // value stored in entry.
        usageOrder.unlink(entry.orderNode);
        // A hit counts as a use, so frequently extracted items survive trims.
        entry.orderNode = usageOrder.addLast(id);
        return entry.value;
    }

    /**
     * Phone is getting low on memory.  Remove all items from
     * cache.
     */
    @Override
    public void onLowMemory()
    {
        entries.clear();
        usageOrder.clear();
    }

    /**
     * Removes the given image from cache within memory.
     * The actual disk cache entry is managed elsewhere.
     *
     * @param id  URL of the item to remove from cache.
     */
    @Override
    public void remove(String id)
    {
        // See if the item exists
        Entry entry = getEntry(id);
        if (null == entry)
        {
            // Oh goodie, we're already done!
            return;
        }

        // Remove from collections
        entries.remove(id);
        // The node is unlinked as well. A stale node would later make trim remove a newer entry
        // with the same id.
        usageOrder.unlink(entry.orderNode);
    }

    /**
     * Actual map of URL to cache entries.
     */
    private GHashtable<String,Entry> entries;

    /**
     * Deque for maintaining freshness of items in the cache.
     */
    private Deque<String> usageOrder;

    /**
     * Maximum number of entries we will leave within the cache
     * once trimmed.
     */
    private int maxSize;

    /**
     * Size when we should trigger a trim operation.
     */
    private int trimThreshold;
}
