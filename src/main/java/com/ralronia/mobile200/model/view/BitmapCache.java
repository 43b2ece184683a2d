/*
 * Holds decoded bitmaps in one process-wide LruCache. Keys are the decimal string of an int id,
 * and the cache is bounded by a share of the heap measured in kilobytes. getInstance lazily builds
 * the single instance and calls initCache before handing it out. getBitmap and putBitmap then read
 * and write that cache. They print and swallow any exception, so a failed lookup simply yields
 * null.
 */
package com.ralronia.mobile200.model.view;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * BitmapCache class that implements a bitmap caching software layer.
 */
public class BitmapCache {


    /**
     * Singleton instance that keeps bitmaps in memory.
     */
    private static BitmapCache instance;

    /**
     * Not synchronized, so two threads racing on the first call can each build an instance. An
     * exception during construction is printed and the method returns whatever instance holds,
     * possibly null.
     */
    public static BitmapCache getInstance() {
        if (instance == null) {
            try {
                instance = new BitmapCache();
                instance.initCache();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
        return instance;
    }

    private LruCache<String, Bitmap> cache;

    /**
     * The int key becomes its decimal string, matching how putBitmap stores entries. The result is
     * null on a miss or when initCache never built the cache.
     */
    public Bitmap getBitmap(int key) {
        Bitmap bitmap = null;
        try {
            bitmap = cache.get(String.valueOf(key));
        } catch (Exception error) {
            error.printStackTrace();
        }
        return bitmap;
    }

    @TargetApi(12)
    public void initCache() {
        try {
            // Max heap in kilobytes. For example, 256 MB gives 262144 KB, and dividing by 1.5 sets
            // a limit of about 174762 KB, in the same unit that sizeOf reports.
            int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            cache = new LruCache<String, Bitmap>((int) (memClass / 1.5f)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // measure bitmap size in terms of kilobytes
                    return (int) ((float) bitmap.getByteCount() / 1024);
                }
            };
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Putting an existing id replaces its entry. Adding past the size limit evicts the least
     * recently used bitmaps.
     */
    public void putBitmap(int id, Bitmap bitmap) {
        try {
            cache.put(String.valueOf(id), bitmap);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

}
