package com.briroto.android.hal;

/**
 * A directory of files, addressed by file name.
 */
public interface GDirectory
{
    boolean deleteFile(String filename);

    GVector<String> getContents();

    boolean hasFile(String filename);

    byte[] readBinary(String filename);

    String readText(String filename);

    boolean writeBinary(String filename, byte[] data, int length);

    void writeText(String filename, String text);
}
