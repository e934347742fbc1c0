package com.welbedex.snappcorder.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * A very simple LRU cache for image processing with the UI.
 * Contains bitmaps.
 */
public class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache(int maxSizeBytes) {
        super(maxSizeBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Sizes are counted in bytes, so the constructor limit is a byte budget. A 100x100
        // ARGB_8888 bitmap counts 40000.
        return value.getByteCount();
    }

    // Removed entries need no extra handling
    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {}

}
