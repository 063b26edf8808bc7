/*
 * Holds one process-wide LRU cache of bitmaps keyed by string, created lazily by the synchronized
 * getInstance and sized against the app's maximum heap.
 */
package io.veltelor.veltelor.util;

import android.graphics.Bitmap;

public class BitmapCache {
    private androidx.collection.LruCache<String, Bitmap> bitmapCache;
    private static BitmapCache instance;

    public synchronized static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();

        }
        return instance;
    }

    private BitmapCache() {
        // The budget is the whole max heap in kilobytes, and sizeOf charges each bitmap
        // getByteCount()/1024, so the units match; a 4,194,304-byte bitmap costs 4096.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        bitmapCache = new androidx.collection.LruCache<String, Bitmap>(maxMemory) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeInKb(key, value);
            }

            protected int sizeInKb(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };

    }

}
