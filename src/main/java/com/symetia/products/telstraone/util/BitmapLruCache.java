/*
 * Keeps decoded bitmaps in memory for Volley's ImageLoader, keyed by the string it passes, and
 * evicts least-recently-used entries once their total byte size passes a limit derived from the
 * screen size. A single process-wide instance is created on the first getInstance call and
 * returned afterwards.
 */
package com.symetia.products.telstraone.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    private static final String TAG = BitmapLruCache.class.getSimpleName();

    private static BitmapLruCache instance;

    private BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    public static BitmapLruCache getInstance(Context context) {
        if (instance == null) {
            final DisplayMetrics displayMetrics = context.getResources()
                    .getDisplayMetrics();
            final int screenWidth = displayMetrics.widthPixels;
            final int screenHeight = displayMetrics.heightPixels;
            // Four bytes per pixel is one full-screen ARGB_8888 image; for 1080 x 1920 that is
            // 8,294,400 bytes, so the limit is 41,472,000. The Context only matters on the first
            // call.
            final int screenBytes = screenWidth * screenHeight * 4;

            instance = new BitmapLruCache(screenBytes * 5);
        }
        return instance;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Row bytes times rows measures each entry in bytes, the same unit as the limit passed to
        // the constructor.
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
