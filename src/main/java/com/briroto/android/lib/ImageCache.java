package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Implements GImageCachePrivate: a memory and disk cache for images.
 * See the GImageCache class for additional information about how
 * the methods work.
 */
class ImageCache implements GImageCachePrivate
{
    /**
     * Reference to the base Briroto library so any service calls
     * can be made if necessary.
     */
    private GBrirotoPrivate briroto;

    /**
     * Context holder wrapper for storing context info, etc.
     */
    private GContextHolder contextHolder;

    /**
     * Asynchronous job queue for all cache tasks.
     */
    private GJobQueue jobQueue;

    /**
     * Memory cache for all images.
     */
    private GMemoryCache memoryCache;

    /**
     * Directory (on Android storage) which is used to store the
     * files used by all cached images.
     */
    private GDirectory directory;

    /**
     * Name of directory used to store cache files.
     */
    private String cacheDirName = Helpers.staticString("ImageCache");

    /**
     * Indicates whether cache is currently disabled.
     */
    private boolean disabled = false;

    /**
     * Handles all checking necessary for caching, then spawns a job to
     * perform the task on a background thread.
     *
     * @param image  Image to be cached.  Must have valid
     *               drawable which matches the URL passed in.
     * @param url    URL of the image to be cached.
     *
     * @return true if the image can be cached.
     */
    @Override
    public boolean cache(GImage image, String url)
    {
        // Forwards with hasExpiry false, so images cached this way can be removed by cleanup once
        // the index holds more than 100 entries.
        return cache(image, url, false);
    }

    /**
     * Extract the image specified by the URL.
     *
     * @param image  Image to extract to.
     * @param url    URL of the image to get hold of.
     *
     * @return true if request is being processed.
     */
    @Override
    public boolean extract(GImage image, String url)
    {
        // Requires a started briroto, so before start or after stop nothing is scheduled and false
        // is returned.
        if ((null != image) &&
            !Helpers.isEmpty(url) &&
            (null != briroto) &&
            (briroto.isStarted()))
        {
            // Set job in motion
            GImagePrivate imagePrivate = (GImagePrivate)image;
            // The state and URL are set before the memory lookup, so on a hit the state changes
            // twice within this call.
            imagePrivate.setState(1);
            imagePrivate.setUrl(url);

            // Check if memory cache has a value
            if (0 != (imagePrivate.getSupportedCache() & 1))
            {
                // Reached only when the lowest bit of the supported cache flags is set. Otherwise
                // every request goes through the load task, even if the drawable is already in
                // memory.
                GDrawablePrivate drawable = (GDrawablePrivate)memoryCache.extract(url);
                if (null != drawable)
                {
                    imagePrivate.setDrawable(drawable);
                    imagePrivate.setState(2);
                    // A memory hit fires the same event as the queued path, so listeners see one
                    // event either way.
                    imagePrivate.eventsOccurred(briroto, 7, 1, image);
                    return true;
                }
            }

            // Add loading task
            jobQueue.addJob(new ImageLoadTask(briroto, imagePrivate));
            // Fired as soon as the load task is queued, before it runs.
            image.eventsOccurred(briroto, 7, 1, image);
            return true;
        }
        return false;
    }

    /**
     * Checks whether the given URL has been cached and, if so,
     * extract it and place in passed in drawable.
     *
     * @param url    URL to check for in the cache.
     * @param drawable Drawable in which to place extracted bytes.
     *
     * @return true if the URL was retrieved from the cache.
     */
    @Override
    public boolean extractFromCache(String url, GDrawablePrivate drawable)
    {
        // Early out if cache disabled
        if (disabled || Helpers.isEmpty(url))
        {
            return false;
        }

        // See if the URL is already in our cache
        String filename = Helpers.filenameEncode(url);
        // entriesByName is keyed by the encoded filename, which is also the name the file is
        // stored under.
        GPrimitive json = entriesByName.get(filename);
        if (null == json)
        {
            return false;
        }

        // Read from disk and verify successful read
        byte[] bytes = directory.readBinary(filename);
        // A missing file for an indexed entry disables the whole disk cache, not just this entry.
        // Later saves, extracts and removals then return early.
        if (null == bytes)
        {
            // Major problem is reading from disk.  Turn off
            // cache for now.
            disabled = true;
            return false;
        }

        // Associate buffer with drawable, take ownership,
        // and make it decompress the now owned bytes.
        drawable.setBuffer(bytes, bytes.length, true);
        drawable.decompress(true);

        // Bump timestamp and reposition in index
        json.put(Helpers.staticString("la"), Concurrent.getTime());
        // Removing and re-adding moves the entry to the end of the index, keeping the index
        // ordered from least to most recently used. Cleanup evicts from the front.
        index.remove(json);
        index.put(json);

        return true;
    }

    /**
     * Returns the memory cache.
     */
    @Override
    public GMemoryCache getMemoryCache()
    {
        return memoryCache;
    }

    /**
     * Returns the job queue which ensures that jobs are processed in a
     * global order.
     */
    @Override
    public GJobQueue getJobQueue()
    {
        return jobQueue;
    }

    /**
     * Adjust processing state of job queue. If active, then asynchronous
     * jobs will be processed in order, otherwise they will be temporarily
     * queued until cache tasks are activated again.
     *
     * @param active True to activate, false to deactivate.
     */
    @Override
    public void setActive(boolean active)
    {
        // The index save is queued after deactivating, so it waits with the other pending jobs
        // until setActive(true) is called.
        jobQueue.setActive(active);
        if (!active)
        {
            jobQueue.addJob(new SaveIndexTask(Helpers.wrapThis(this)));
        }
    }

    /**
     * This method must be called before any cache image operations
     * are performed (such as cache or extract).
     */
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Save reference to briroto
        this.briroto = briroto;
        // Must be set before LoadIndexTask runs, because loadIndex opens the directory through
        // contextHolder.
        this.contextHolder = briroto.getContextHolder();

        // Filename where entire image cache data is stored
        indexKey = FileStorageUnit.buildFileName(this.briroto.getPrefix(), Helpers.staticString("image_cache_index_v2"));

        // Create memory cache
        memoryCache = new LruMemoryCache(80, 120);

        // Register http fetch methods
        HttpImageHelpers provider = new HttpImageHelpers(this.briroto.getHandler());
        this.briroto.getContentResolver().registerProvider(provider);

        // Create job queue, begin processing, and perform index setup
        jobQueue = new BackgroundJobQueue(this.briroto.getHandler());
        jobQueue.start(1);
        // Loading the index is the first job queued, so save, extract and remove jobs added later
        // run after the directory and index exist.
        jobQueue.addJob(new LoadIndexTask(Helpers.wrapThis(this)));
    }

    /**
     * This method must be called to clean up all resources associated with
     * this class.
     */
    @Override
    public void stop()
    {
        // Wrap up all cache processing
        jobQueue.stop(true);
        // close runs only after the queue has been stopped.
        jobQueue = null;

        // Close and clear everything
        close();

        // Kill memory cache
        memoryCache.onLowMemory();
        // After this, cache, extract and remove see a null briroto and return false.
        memoryCache = null;

        // Clear context
        briroto = null;
        contextHolder = null;
    }

    /**
     * Instructs cache to clear all contents from memory.
     */
    @Override
    public void onLowMemory()
    {
        // Just forward on notification to memory cache
        memoryCache.onLowMemory();
    }

    /**
     * Removes a given image from the cache (if it exists within
     * the cache).
     *
     * @param url    URL of the image to remove.
     *
     * @return true if cache removal was scheduled.
     */
    @Override
    public boolean remove(String url)
    {
        // Make sure URL is not empty
        if (Helpers.isEmpty(url) || (null == briroto))
        {
            return false;
        }

        // Erase from memory and schedule any other work
        memoryCache.remove(url);
        // Memory removal happens now on the caller's thread. Disk and index removal are deferred
        // to the queue.
        jobQueue.addJob(new RemoveFromCacheTask(Helpers.wrapThis(this), url));
        return true;
    }

    /**
     * Removes a given image from the cache on a background thread.
     *
     * @param url URL of the image to remove.
     */
    @Override
    public void removeFromCache(String url)
    {
        // Early out if cache disabled or empty URL
        if (disabled || Helpers.isEmpty(url))
        {
            return;
        }

        // Remove from the map
        String filename = Helpers.filenameEncode(url);
        // The index scan is linear in the number of entries, and only the first entry with a
        // matching filename is removed.
        entriesByName.remove(filename);

        // Find the entry in the index
        int count = index.size();
        for (int i = 0; i < count; ++i)
        {
            GPrimitive check = index.get(i);
            String filenameOther = check.getString(Helpers.staticString("fn"));
            if (filename.equals(filenameOther))
            {
                // Got it!  Remove it and break out of loop.
                index.remove(i);
                break;
            }
        }

        // Delete the file entry
        directory.deleteFile(filename);
    }

    /**
     * Saves the entire image cache index to persistant storage.
     */
    @Override
    public void saveIndex()
    {
        // Write entire index to the directory
        FileStorageUnit.writeToDirectory(directory, indexKey, metadata);
    }

    /**
     * Saves the given drawable to the cache.  This drawable
     * typically contains encoded bytes, however, it can contain
     * a decoded image if necessary.
     *
     * @param url      URL of the image.
     * @param drawable Drawable which must contain pre-loaded bytes.
     * @return boolean indicating success
     */
    @Override
    public boolean saveToCache(String url, GDrawablePrivate drawable)
    {
        // Forwards with hasExpiry false, so the entry is eligible for cleanup.
        return saveToCache(url, drawable, false);
    }

    /**
     * Saves the given drawable to the cache.  This drawable
     * typically contains encoded bytes, however, it can contain
     * a decoded image if necessary.
     *
     * @param url       URL of the image.
     * @param drawable  Drawable which must contain pre-loaded bytes.
     * @param hasExpiry Whether the image has an expiry date.
     *
     * @return boolean indicating success
     */
    @Override
    public boolean saveToCache(String url, GDrawablePrivate drawable, boolean hasExpiry)
    {
        // Early out if cache disabled or empty URL
        if (disabled || Helpers.isEmpty(url))
        {
            return false;
        }

        // Manually ensure that we have a buffer
        if (null == drawable.getBuffer())
        {
            // A drawable without encoded bytes is compressed first. False is returned if
            // compression fails or still leaves no buffer.
            if (!drawable.compress() || (null == drawable.getBuffer()))
            {
                // Could not compress the image.  Oh well, just exit.
                return false;
            }
        }

        // See if URL is already in our cache
        String filename = Helpers.filenameEncode(url);
        GPrimitive json = entriesByName.get(filename);
        // An existing entry is left untouched, including its timestamp and expiry flag, and the
        // drawable's buffer is not cleared on this path.
        if (json != null)
        {
            // Simply exit.
            return false;
        }

        // Write to disk and, if successful, add to index
        boolean success = directory.writeBinary(filename, drawable.getBuffer(), drawable.getLength());
        // The buffer is released whether or not the write succeeded.
        drawable.clearBuffer();
        if (success)
        {
            // la is the last-access time that extractFromCache bumps, fn links the entry to its
            // file, and et exempts the entry from cleanup.
            json = new Primitive(2);
            json.put(Helpers.staticString("la"), Concurrent.getTime());
            json.put(Helpers.staticString("url"), url);
            json.put(Helpers.staticString("fn"), filename);
            json.put(Helpers.staticString("et"), hasExpiry);

            // Index only contains data about an image
            if (null != index)
            {
                // index and entriesByName are both null before loadIndex has run and after close.
                index.put(json);
            }

            // Map entries by filename
            if (null != entriesByName)
            {
                entriesByName.put(filename, json);
            }
        }
        else
        {
            // Major problem writing to disk.  Turn off
            // cache for now.
            disabled = true;
        }

        return success;
    }

    /**
     * Handles all checking necessary for caching, then spawns job to perform
     * the task on a background thread.
     *
     * @param image  Image to be cached.  Must have valid
     *               drawable which matches the URL passed in.
     * @param url    URL of the image to be stored in the cache
     * @param hasExpiry Whether the image has an expiry date.
     * @return boolean indicating success
     */
    @Override
    public boolean cache(GImage image, String url, boolean hasExpiry)
    {
        // Early out if cache disabled or empty URL
        if (disabled ||
            (null == image) ||
            (null == image.getDrawable()) ||
            Helpers.isEmpty(url) ||
            (null == briroto))
        {
            // Only the arguments and the disabled flag are checked here. Duplicates and
            // compression failures are found later in saveToCache, so true means only that the job
            // was queued.
            return false;
        }

        // Simply schedule the actual work
        jobQueue.addJob(new SaveToCacheTask(Helpers.wrapThis(this), image, url, hasExpiry));
        return true;
    }

    /**
     * Primary constructor.
     */
    public ImageCache()
    {
    }

    /**
     * Opens (or creates) the image directory.
     *
     * @param write True to open for reading and writing, false for just reading.
     *
     * @return Image cache directory.
     */
    private GDirectory openOrCreateDirectory(boolean write)
    {
        // Opens first and creates the directory only when opening returns null.
        GDirectory dir = HalFactory.openDirectory(contextHolder.getContext(), cacheDirName, write);
        if (null == dir)
        {
            dir = HalFactory.createDirectory(contextHolder.getContext(), cacheDirName, write);
        }
        return dir;
    }

    /**
     * Performs cleanup of the cache directory.
     */
    private void cleanup()
    {
        // Check timestamp (only cleanup once every 30 days)
        long last = metadata.getLong(Helpers.staticString("cleanup"));
        // 2592000000 ms is 30 days (30 × 86,400,000). A new index stores the current time, so
        // cleanup first runs 30 days after the index was created.
        if (Concurrent.getTime() - last < 2592000000L)
        {
            return;
        }

        // Quick easy cleanup, as long as we are over the limit
        // and the oldest image is not an expiry image, remove it.
        int count = index.size();
        // Removes entries from the front, least recently used first, until 100 remain. Entries
        // with the expiry flag are skipped, so the index can stay above 100. i advances only on a
        // skip, because a removal shifts the next entry into slot i.
        for (int i = 0; (count > 100) && (i < count); )
        {
            GPrimitive json = index.get(i);
            if (json.getBool(Helpers.staticString("et")))
            {
                // For now we are not cleaning up items that have expiry flag.
                ++i;
                continue;
            }

            // Got a candidate.  Remove from index and map,
            // doing delete after loop.
            String filename = json.getString(Helpers.staticString("fn"));
            // Files are not deleted here. The sweep below deletes every file that has no map
            // entry.
            entriesByName.remove(filename);
            index.remove(i);
            --count;
        }

        // Finally delete any files which no longer have an
        // entry in the map.
        Enumeration<String> contents = directory.getContents().elements();
        while (contents.hasMoreElements())
        {
            String filename = contents.nextElement();
            if (!entriesByName.hasKey(filename))
            {
                directory.deleteFile(filename);
            }
        }

        // Add new cleanup timestamp
        metadata.put(Helpers.staticString("cleanup"), new Primitive(Concurrent.getTime()));
    }

    /**
     * Begin the actual process of loading the index off the
     * disk.
     */
    public void loadIndex()
    {
        // Open up directory for reading and writing.
        // Disable if there's some sort of error trying to
        // open up the file storage directory.
        directory = openOrCreateDirectory(true);
        // The writable open or create is tried, and tried once more if that fails. If both
        // fail, the cache is disabled and metadata stays null, so close skips saving.
        if (null == directory)
        {
            directory = openOrCreateDirectory(true);
            if (null == directory)
            {
                disabled = true;
                return;
            }
        }

        // Read index from directory
        metadata = FileStorageUnit.readFromDirectory(directory, indexKey);
        // A missing or unreadable index starts a new empty one. It reaches disk only through
        // saveIndex.
        if (null == metadata)
        {
            // Create two primitive objects (a top level object
            // which holds the cleanup timestamp and the index,
            // and an inner array of entries).
            metadata = new Primitive(2);
            index = new Primitive(1);

            // Report current timestamp to make sure we only
            // do cleanup roughly once a month.
            metadata.put(Helpers.staticString("cleanup"), new Primitive(Concurrent.getTime()));
            metadata.put(Helpers.staticString("index"), index);
        }
        else
        {
            // Just extract the current index.
            index = metadata.get(Helpers.staticString("index"));
        }

        // Decode map
        entriesByName = new Primitive(2);
        // The filename map is rebuilt from the index on every load. A duplicate fn keeps the later
        // entry.
        int count = index.size();
        for (int i = 0; i < count; ++i)
        {
            GPrimitive json = index.get(i);
            String filename = json.getString(Helpers.staticString("fn"));
            entriesByName.put(filename, json);
        }

        // Run cleanup
        cleanup();
    }

    /**
     * Clears all instance variables, and also (if necessary)
     * persists the index to storage.
     */
    public void close()
    {
        // Skipped when disabled, so no index is written after a disk read or write failure.
        // Cleanup here is still limited by the 30-day timestamp.
        if (!disabled && (null != metadata))
        {
            cleanup();
            saveIndex();
        }

        // Clear out all data.
        metadata = index = entriesByName = null;
        directory = null;
    }

    private GPrimitive metadata;
    private GPrimitive index;
    private GPrimitive entriesByName;
    private String indexKey;

    /**
     * Jobs hold the owning cache and call back into it when the queue runs them. The owner's
     * methods do their own disabled checks.
     */
    private class SaveIndexTask extends BaseJob
    {
        private ImageCache owner;

        public SaveIndexTask(ImageCache owner)
        {
            this.owner = owner;
        }

        @Override
        public void onProcess()
        {
            owner.saveIndex();
        }
    }

    private class LoadIndexTask extends BaseJob
    {
        private ImageCache owner;

        public LoadIndexTask(ImageCache owner)
        {
            this.owner = owner;
        }

        @Override
        public void onProcess()
        {
            owner.loadIndex();
        }
    }

    private class SaveToCacheTask extends BaseJob
    {
        private ImageCache owner;
        private GImage image;
        private String url;
        private boolean hasExpiry;

        public SaveToCacheTask(ImageCache owner, GImage image, String url, boolean hasExpiry)
        {
            this.owner = owner;
            this.image = image;
            this.url = url;
            this.hasExpiry = hasExpiry;
        }

        @Override
        public void onProcess()
        {
            // The drawable is read when the job runs, not when it was queued.
            owner.saveToCache(url, (GDrawablePrivate)image.getDrawable(), hasExpiry);
        }
    }

    private class RemoveFromCacheTask extends BaseJob
    {
        private ImageCache owner;
        private String url;

        public RemoveFromCacheTask(ImageCache owner, String url)
        {
            this.owner = owner;
            this.url = url;
        }

        @Override
        public void onProcess()
        {
            owner.removeFromCache(url);
        }
    }
}
