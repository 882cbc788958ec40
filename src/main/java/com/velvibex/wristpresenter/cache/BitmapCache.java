/*
 * Two-level image cache for Volley's ImageLoader. Lookups try the in-memory LRU first and fall
 * back to a disk cache in the app's cache directory, while stores write to both levels.
 */
package com.velvibex.wristpresenter.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.velvibex.wristpresenter.WristPresenterApp;

/**
 * The raw LruCache type holds plain Objects, so reads are cast to Bitmap and the unchecked
 * warnings are suppressed.
 */
@SuppressWarnings("unchecked")
public class BitmapCache extends LruCache implements ImageLoader.ImageCache {

    private DiskBitmapCache diskCache;

    public BitmapCache(int maxSize) {
        // sizeOf is not overridden, so maxSize counts entries: 20 keeps the last 20 bitmaps in
        // memory.
        super(maxSize);
        diskCache = new DiskBitmapCache(WristPresenterApp.getInstance().getCacheDir());
    }

    @Override
    public Bitmap getBitmap(String url) {
        Bitmap bm = (Bitmap) get(url);
        if (bm == null) {
            // A disk hit is not copied back into memory, so later lookups of that URL keep going
            // to disk until it is stored again.
            bm = diskCache.getBitmap(url);
        }
        return bm;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
        diskCache.putBitmap(url, bitmap);
    }
}
