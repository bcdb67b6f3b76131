package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

public class FileStorageUnit implements GStorageUnit
{
    /**
     * Constructor.
     */
    public FileStorageUnit()
    {
    }

    /**
     * Opens (or creates) the directory and prepares the file name for saves/loads.
     *
     * @param holder context holder
     * @param prefix prefix
     * @param directory directory
     * @param id store specific id for objects in store
     */
    public void open(GContextHolder holder, String prefix, String directory, String id)
    {
        // If opening and then creating both fail, _directory stays null and every later save,
        // load, remove or exists does nothing.
        _directory = HalFactory.openDirectory(holder.getContext(), directory, true);
        if (_directory == null)
        {
            if ((_directory = HalFactory.createDirectory(holder.getContext(), directory, true)) == null)
            {
                Debug.log(5, "[StorageUnit.start] Failed to open/create directory " + directory);
            }
        }
        // The file name is built even when no directory could be had.
        _file = buildFileName(prefix, id);
    }

    /**
     * Opens (or creates) the directory and prepares the file name for saves/loads,
     * using the context and prefix of the given Briroto instance.
     *
     * @param briroto Briroto
     * @param directory directory
     * @param id store specific id for objects in store
     */
    public void start(GBrirotoPrivate briroto, String directory, String id)
    {
        open(briroto.getContextHolder(), briroto.getPrefix(), directory, id);
    }

    /**
     * Tries to determine if the storage unit exists.
     *
     * @return true if file exists
     */
    public boolean exists()
    {
        // Without a directory the file is reported missing.
        if (_directory != null)
        {
            return hasFile(_directory, _file);
        }
        return false;
    }

    /**
     * Loads data from file system.
     *
     * @return primitive with data from file system or null if data could not be loaded
     */
    @Override
    public GPrimitive load()
    {
        // Returns null when there is no directory, no text, or empty text.
        GPrimitive result = null;
        if (_directory != null)
        {
            result = readFromDirectory(_directory, _file);
        }
        return result;
    }

    /**
     * Removes data from file system.
     */
    @Override
    public void remove()
    {
        if (_directory != null)
        {
            _directory.deleteFile(_file);
        }
    }

    /**
     * Saves data to file system.
     *
     * @param primitive data to be saved
     */
    @Override
    public void save(GPrimitive primitive)
    {
        if (_directory != null)
        {
            writeToDirectory(_directory,  _file, primitive);
        }
    }

    /**
     * Releases the directory and file name.
     */
    public void stop()
    {
        // After this, the unit acts as if no directory were open until open or start runs again.
        _directory = null;
        _file = null;
    }

    /**
     * Helper to read a JSON document from the specified directory
     */
    public static GPrimitive readFromDirectory(GDirectory dir, String file)
    {
        GPrimitive result = null;
        String data = dir.readText(file);
        // Empty text yields null without being parsed.
        if (!Helpers.isEmpty(data))
        {
            result = JsonSerializer.toPrimitive(data);
        }
        return result;
    }

    /**
     * Helper to write a JSON document to the specified directory
     */
    public static void writeToDirectory(GDirectory directory, String file, GPrimitive data)
    {
        directory.writeText(file, JsonSerializer.toString(data));
    }

    /**
     * Helper to check if a file exists in the specified directory
     */
    public static boolean hasFile(GDirectory directory, String file)
    {
        return directory.hasFile(file);
    }

    /**
     * Helper to delete a file.
     */
    public static boolean deleteFile2(GBrirotoPrivate briroto, String dir, String id)
    {
        // Uses the same name as start, so it deletes what a unit started with the same prefix,
        // directory and id saved.
        String savedName = buildFileName(briroto.getPrefix(), id);
        GDirectory directory = HalFactory.openDirectory(briroto.getContextHolder().getContext(), dir, true);
        return directory != null && directory.deleteFile(savedName);
    }

    /**
     * Helper to build file names from prefix and id.
     */
    public static String buildFileName(String prefix, String id)
    {
        // For example, prefix "abc" and id "42" give "abc_42.dat"; an empty prefix gives "42.dat".
        // A null id is written as "null" by StringBuilder.
        StringBuilder buffer = new StringBuilder(128);
        if (! Helpers.isEmpty(prefix))
        {
            buffer.append(prefix);
            buffer.append('_');
        }
        buffer.append(id);
        buffer.append(".dat");
        return buffer.toString();
    }

    /**
     * Helper to build names from prefix, category and id, without file extension.
     */
    public static String buildPrefixedFileName(String prefix, String category, String id)
    {
        // Empty parts and their underscores are skipped, so ("abc", "cat", "42") gives
        // "abc_cat_42" and ("", "", "42") gives "42".
        StringBuilder buffer = new StringBuilder(128);
        if (! Helpers.isEmpty(prefix))
        {
            buffer.append(prefix);
            buffer.append('_');
        }
        if (! Helpers.isEmpty(category))
        {
            buffer.append(category);
            buffer.append('_');
        }
        buffer.append(id);
        return buffer.toString();
    }

    private GDirectory _directory;
    private String _file;
}
