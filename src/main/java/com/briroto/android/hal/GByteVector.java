package com.briroto.android.hal;

/**
 * Growable byte buffer.
 */
public interface GByteVector
{
    int size();

    byte get(int index);

    byte getByte(int index);

    /**
     * Copy of the size() bytes held.
     */
    byte[] getBytes();

    void appendRange(byte[] buffer, int offset, int length);

    void removeFront(int count);

    void clearBytes();

    String stringEncode(String charsetName);

    /**
     * Decodes the bytes; with validate set, malformed input gives null.
     */
    String stringEncode(String charsetName, boolean validate);
}
