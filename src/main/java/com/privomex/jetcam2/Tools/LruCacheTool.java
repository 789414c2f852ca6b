package com.privomex.jetcam2.Tools;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.privomex.jetcam2.GlobalApp.GlobalInfo;

/**
 * Looks after the shared DVR thumbnail cache GlobalInfo.mLruCache.
 */
public class LruCacheTool {
    private static LruCacheTool instance;

    public static synchronized LruCacheTool getInstance() {
        if (instance == null) {
            instance = new LruCacheTool();
        }
        return instance;
    }

    /**
     * Creates the cache only when there is none, so a cache MultiPbPresenter already built (and
     * that presenters hold) is kept. It may take a quarter of the heap limit, counted in bitmap
     * bytes; a bitmap leaving the cache is recycled.
     */
    public void initLruCache() {
        if (GlobalInfo.getInstance().mLruCache != null) {
            return;
        }
        int cacheMemory = (int) (Runtime.getRuntime().maxMemory() / 4);
        GlobalInfo.getInstance().mLruCache = new LruCache<String, Bitmap>(cacheMemory) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                if (oldValue != null) {
                    oldValue.recycle();
                }
            }
        };
    }

    /**
     * Empties the whole shared cache, recycling its bitmaps; the cache itself stays.
     */
    public void clearCache() {
        if (GlobalInfo.getInstance().mLruCache != null) {
            GlobalInfo.getInstance().mLruCache.evictAll();
        }
    }
}
