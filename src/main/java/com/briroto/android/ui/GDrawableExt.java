package com.briroto.android.ui;

import android.graphics.drawable.BitmapDrawable;

/**
 * Drawable that holds a bitmap, an encoded byte buffer of it, or both, and can scale, rotate and
 * compress the image.
 */
public interface GDrawableExt
{
    void clearBuffer();

    boolean compress();

    boolean decompress(boolean freeBuffer);

    byte[] getBuffer();

    BitmapDrawable getImage();

    int getLength();

    void setBuffer(byte[] data, int length, boolean freeAllocator);

    void setCompression(int format, int quality);

    void setRotation(int rotation);

    void setScale(boolean enabled, int scaleMode, int scaleWidth, int scaleHeight);
}
