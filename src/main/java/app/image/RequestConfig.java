package app.image;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.load.DecodeFormat;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.cache.MemoryCache;

/**
 * Holds a memory cache, bitmap pool and decode format for an image request, with a handler tied to
 * the main looper.
 */
public final class RequestConfig {
    private final MemoryCache memoryCache;
    private final BitmapPool bitmapPool;
    private final DecodeFormat decodeFormat;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * thread built the config.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RequestConfig(MemoryCache memoryCache, BitmapPool bitmapPool, DecodeFormat decodeFormat) {
        this.memoryCache = memoryCache;
        this.bitmapPool = bitmapPool;
        this.decodeFormat = decodeFormat;
    }
}
