package com.briroto.android.hal;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;

/**
 * Drawable whose image can be held as an encoded byte buffer.
 */
public interface GDrawablePrivate extends GDrawable, GCommon
{
    void clearBuffer();

    boolean compress();

    boolean decompress(boolean freeBuffer);

    byte[] getBuffer();

    int getLength();

    void setBuffer(byte[] data, int length, boolean freeAllocator);
}
