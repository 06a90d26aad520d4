/*
 * Builds one Volley ImageLoader that checks an in-memory LRU bitmap cache before fetching. Views
 * such as the question photo reach it through AskMeApplication, and its fetches go out on the
 * app-wide Volley queue.
 */
package com.daldeza.askme;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Loads question photos through the shared Volley queue, keeping recent ones in memory.
 */
class AppStore {
    final ImageLoader imageLoader;

    AppStore(Context context) {
        // An eighth of the memory the app may use, counted in kilobytes.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        imageLoader = new ImageLoader(AskMeApplication.getInstance().getVolleyQueue(),
                new ImageLoader.ImageCache() {
                    // Sizes are in KB to match cacheSize: with 256 MB of max memory the limit is
                    // 32768 KB, and a 1000x1000 ARGB_8888 bitmap (4,000,000 bytes) counts 3906, so
                    // about eight such photos fit before the least recently used is evicted.
                    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
                        @Override
                        protected int sizeOf(String key, Bitmap bitmap) {
                            return bitmap.getByteCount() / 1024;
                        }
                    };

                    @Override
                    public Bitmap getBitmap(String url) {
                        // Keys are image URLs, so a URL seen again is served from memory without a
                        // new request.
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }
}
