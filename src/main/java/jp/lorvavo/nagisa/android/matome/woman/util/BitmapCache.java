/*
 * Gives Volley's ImageLoader a memory-bounded cache of bitmaps keyed by URL. The limit and the
 * entry sizes are both counted in bytes, and LruCache evicts the least recently used bitmaps once
 * the total passes the limit.
 */
package jp.lorvavo.nagisa.android.matome.woman.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of images for Volley's ImageLoader, sized to an eighth of the app's memory class.
 */
public class BitmapCache implements ImageLoader.ImageCache {

    private final LruCache<String, Bitmap> cache;

    public BitmapCache(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass() is in megabytes; the cache is measured in bytes.
        int maxSize = (int) (manager.getMemoryClass() * 1024L * 1024L / 8L);
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Weighing each bitmap by its byte count keeps the unit the same as maxSize.
                // Without this override LruCache would count each entry as 1.
                return value.getByteCount();
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
