/*
 * A single process-wide LRU cache of bitmaps keyed by URL or caller key. Volley's ImageLoader uses
 * it through getBitmap and putBitmap, and other code uses the static helpers, which all share one
 * lazily created instance. Capacity and entry cost are both counted in kilobytes, so the limit is
 * one eighth of the heap ceiling.
 */
package com.alnonor.mobile.webservices;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapCacheLru extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    private static BitmapCacheLru mInstance = null;

    /**
     * Creates the instance on first use; the constructors are private, so the static helpers only
     * ever reach this one object.
     */
    private static BitmapCacheLru getInstance() {
        if (mInstance == null) {
            mInstance = new BitmapCacheLru();
        }
        return mInstance;
    }

    private BitmapCacheLru() {
        this(getDefaultLruCacheSize());
    }

    private BitmapCacheLru(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    public static Bitmap getCachedBitmap(String url) {
        BitmapCacheLru cache = BitmapCacheLru.getInstance();
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    public static void addBitmap(String key, Bitmap bitmap) {
        BitmapCacheLru cache = BitmapCacheLru.getInstance();
        if (cache != null && key != null && bitmap != null)
            cache.put(key, bitmap);
    }

    public static void deleteBitmap(String key) {
        BitmapCacheLru cache = BitmapCacheLru.getInstance();
        if (cache != null && key != null)
            cache.remove(key);
    }

    /**
     * Measure item size in kilobytes rather than units which is more
     * practical for a bitmap cache
     */
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Pixel bytes divided by 1024 with integer truncation. For example, a 100x100 ARGB_8888
        // bitmap has 400 row bytes times 100 rows, which is 40000 bytes and counts as 39 KB. A
        // bitmap under 1024 bytes counts as 0.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    private static int getDefaultLruCacheSize() {
        // Dividing before the cast keeps the value in int range. For example, a 256 MB heap limit
        // gives 262144 KB and a cache of 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        return maxMemory / 8;
    }

}
